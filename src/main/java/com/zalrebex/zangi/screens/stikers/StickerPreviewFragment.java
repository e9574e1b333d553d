/*
 * Shows one sticker package's details and drives its purchase and download. On view creation it
 * reads the package id and language from settings and fetches the package description on a
 * background executor. It also shows the cached preview and avatar images, or queues their
 * download; bindStickerItem then picks the buy, download or purchased state from the free,
 * purchased and downloaded flags. The buy button leads either straight to a balance dialog or,
 * after a location lookup, to a dialog that also offers SMS payment; a successful balance payment
 * broadcasts the purchase and calls downloadPackage. Four broadcast receivers, registered in
 * onResume and unregistered in onPause, update the preview, reload the description or reset the
 * buttons after a failed download.
 */
package com.zalrebex.zangi.screens.stikers;

import androidx.appcompat.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.api2.StickerManager;
import com.zalrebex.zangi.core.cache.country.Country;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.model.sticker.StickerDownloadingItem;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.utils.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Package preview screen; stickerItem stays null until the first successful load, and the buy and
 * download click listeners are only attached in bindStickerItem, so those clicks always see a
 * non-null stickerItem.
 */
public class StickerPreviewFragment extends BaseCallScreenFragment {
    private static String TAG = StickerPreviewFragment.class.getCanonicalName();

    private TextView buyStickersButton;
    private TextView downloadStickersButton;
    private LinearLayout progressLayout;
    private ImageView avatarView;

    /**
     * Server description of the package, replaced on every successful loadStickerInfo result.
     */
    private StickerListItem stickerItem;
    /**
     * Id of the previewed package, read from settings in onCreateView with 0 as the default, and
     * used to build every file path and download key.
     */
    private int packageId;
    private String language;
    private ImageView previewImage;
    private TextView nameView;
    private TextView descriptionView;
    private TextView priceView;
    private TextView purchasedStateView;
    /**
     * Density-dependent suffix appended to the package id to name its folder, so id 12 with suffix
     * "_x" uses folder "12_x".
     */
    private String folderKey;
    private ProgressBar progressBar;

    /**
     * Background tasks kept only so onPause can cancel them; each start overwrites the previous
     * reference.
     */
    private AsyncTask loadTask;
    private AsyncTask countryTask;
    private AsyncTask purchaseTask;

    /**
     * Receivers are created anew on each resume and must be unregistered in onPause in the same
     * pairing, or registration would leak or unregister would fail.
     */
    private BroadcastReceiver downloadCompleteReceiver;
    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver packageReceiver;
    private BroadcastReceiver smsReceiver;
    public StickerPreviewFragment() {
        setCurrentScreen(ScreenId.STICKERS_PREVIEW);
        setPendingNumber(TAG);
        // Computed once from the application context, so it stays fixed for the fragment's
        // lifetime.
        folderKey = ImageFileUtils.getDensityFolderSuffix(MainApplication.Companion.getContext());
    }

    /**
     * Exactly one of the three state views is visible in each of showBuyState, showDownloadState
     * and showPurchasedState.
     */
    private void showBuyState() {
        buyStickersButton.setVisibility(View.VISIBLE);
        downloadStickersButton.setVisibility(View.GONE);
        purchasedStateView.setVisibility(View.GONE);
    }

    private void showDownloadState() {
        buyStickersButton.setVisibility(View.GONE);
        downloadStickersButton.setVisibility(View.VISIBLE);
        purchasedStateView.setVisibility(View.GONE);
    }

    /**
     * Charges the package to the account balance off the main thread; the boolean body tells
     * whether the charge went through or credit was too low.
     */
    private void purchaseStickerPackage(final String packageIdText) {
        purchaseTask = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                return HttpRequestService.getInstance().androidPayments(packageIdText, false);
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                // A null result or a non-success status is treated as a connection error; only a
                // success whose body is true counts as a purchase.
                if (result != null && result.getStatus() == ServiceResultEnum.SUCCESS) {
                    if (result.getBody()) {
                        // Other listeners are notified first, then the pack is recorded and its
                        // zip queued.
                        sendPackageBroadcast();
                        downloadPackage();
                        // Returns before the reset below, so the progress layout stays visible and
                        // the download button stays disabled while the package downloads.
                        return;
                    } else {
                        showMessageDialog(R.string.not_enought_credit_for_buy_sticker);
                    }
                } else {
                    showToastRes(R.string.not_connected_system_error);
                }
                // Reached after both failure branches, restoring the buttons so the user can try
                // again.
                progressLayout.setVisibility(View.GONE);
                downloadStickersButton.setEnabled(true);
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    private void sendPackageBroadcast() {
        Intent notifyIntent = new Intent(AppConstants.stickerBucketPurchasedAction);
        notifyIntent.putExtra(AppConstants.purchasedBucketIdKey, stickerItem.getStickerPackageId());
        MainApplication.Companion.getContext().sendBroadcast(notifyIntent);
    }

    /**
     * Looks up the device location on a background thread and chooses which payment dialog to show
     * from it.
     */
    private void checkPurchaseCountry() {
        countryTask = new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {
            @Override
            protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
                // An IOException leaves the result null, which onPostExecute reports as a
                // connection error.
                ServiceResult<Map<String, String>> result = null;
                try {
                    result = HttpRequestService.getInstance().getLocation(false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(ServiceResult<Map<String, String>> result) {
                super.onPostExecute(result);
                if (result != null && result.getStatus() == ServiceResultEnum.SUCCESS) {
                    String countryCode = result.getBody().get("countryCode");
                    // With no country code in the body no dialog opens, but the progress layout is
                    // still hidden below.
                    if (countryCode != null) {
                        Country country = MainApplication.Companion.getStorageService().getItem(countryCode);
                        String countryCallCode = PhoneUtils.getIdentityZipCode(null);
                        // SMS payment is offered only when both the location and the user's number have code 374
                        if (country.getCode() == 374 && countryCallCode.equals("374")) {
                            showSmsBalanceDialog();
                        } else {
                            startRecordVideo();
                        }
                    }
                } else {
                    showToastRes(R.string.not_connected_system_error);
                }
                // Runs for every outcome, including the case where no dialog was shown.
                progressLayout.setVisibility(View.GONE);
                downloadStickersButton.setEnabled(true);
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    /**
     * Scans the recent downloads for an entry whose group id matches packageId; a match disables
     * the download button and shows progress. An empty list or no match changes nothing, so
     * nothing here is ever re-enabled.
     */
    private void refreshDownloadingState() {
        ArrayList<StickerDownloadingItem> stickers = getServiceManager().getRecentStickers();
        if (stickers.size() > 0) {
            for (int i = 0; i < stickers.size(); i++) {
                if (stickers.get(i) != null && stickers.get(i).getGroupId() == packageId) {
                    downloadStickersButton.setEnabled(false);
                    progressLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Marks the bucket as purchased, visible (unhidden before it is stored, whether or not it
     * existed before) and downloading, then queues the package zip. The
     * pack path repeats the id around the suffix, so id 12 with suffix "_x" gives "12_x12". Both
     * branches set the same fields, so changes to one must be mirrored in the other.
     */
    private void downloadPackage() {
        StickerBucket stickerBucket = getStickerManager().getStickerPack(packageId);
        if (stickerBucket != null) {
            stickerBucket.setDefaultPack(false);
            stickerBucket.setPurchased(true);
            stickerBucket.setDeleted(false);
            stickerBucket.setBucketId(packageId);
            stickerBucket.setDownloading(true);
            stickerBucket.setName(stickerItem.getName());
            stickerBucket.setPackPath(packageId + folderKey + "" + packageId);
            stickerBucket.setHidden(false);
            getStickerManager().addStickerPack(stickerBucket);
        } else {
            stickerBucket = new StickerBucket();
            stickerBucket.setDefaultPack(false);
            stickerBucket.setPurchased(true);
            stickerBucket.setDeleted(false);
            stickerBucket.setBucketId(packageId);
            stickerBucket.setDownloading(true);
            stickerBucket.setName(stickerItem.getName());
            stickerBucket.setPackPath(packageId + folderKey + "" + packageId);
            stickerBucket.setHidden(false);
            getStickerManager().deleteStickerPack(stickerBucket);
        }
        downloadStickersButton.setEnabled(false);
        progressLayout.setVisibility(View.VISIBLE);
        // Queues the package zip into the folder id plus suffix: for id 12 and suffix "_x" that is
        // "12.zip" into "12_x". The activity is passed along with a null last argument.
        getStickerManager().downloadSticker(packageId + folderKey, packageId + ".zip", "", packageId, getActivity(), null);

    }

    /**
     * Shared sticker manager, reached through the notification helper instance rather than stored
     * in a field.
     */
    protected static StickerManager getStickerManager() {
        return NotificationHelper.getInstance().getStickerManager();
    }

    private void showPurchasedState() {
        buyStickersButton.setVisibility(View.GONE);
        downloadStickersButton.setVisibility(View.GONE);
        purchasedStateView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates and registers the four receivers; each call makes new instances, so every call must
     * be matched by the unregisters in onPause.
     */
    private void registerReceivers(){
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a completed download of "preview.jpg" is handled; every other download
                // broadcast is ignored.
                boolean downloadComplite = intent.getBooleanExtra("download_complite", false);
                String fileName = intent.getStringExtra("fileName");
                if(downloadComplite == false || !fileName.equals("preview.jpg")){
                    return;
                }
                // Same path that onCreateView checks, for example stickers dir +
                // "12_x/preview.jpg" for id 12 and suffix "_x". If the file is missing, the
                // spinner keeps running.
                File previewImageFile = new File(StoragePaths.INSTANCE.getStickersDir() + packageId + folderKey + "/preview.jpg");
                if (previewImageFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(previewImageFile.getAbsolutePath());
                    progressBar.setVisibility(View.GONE);
                    previewImage.setImageBitmap(bitmap);
                }
            }
        };
        getActivity().registerReceiver(downloadCompleteReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Reloads the description, and so the button state, only when the broadcast
                // carries the update flag set to true.
                boolean isRefreshview = intent.getBooleanExtra(AppConstants.updateViewAfterDownloadAction, false);
                if (isRefreshview) {
                    loadStickerInfo(String.valueOf(packageId), language);
                }
            }
        };
        getActivity().registerReceiver(refreshReceiver, new IntentFilter(AppConstants.stickerBucketIsReadyAction));

        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A failure broadcast for this package, matched against stickerItem's id, turns
                // the screen back to the download state so the user can retry. A missing extra
                // reads as 0.
                if (stickerItem != null && intent.getIntExtra(AppConstants.downloadedBucketIdKey, 0) == stickerItem.getStickerPackageId()) {
                    progressLayout.setVisibility(View.GONE);
                    downloadStickersButton.setEnabled(true);
                    showDownloadState();
                }
            }
        };
        getActivity().registerReceiver(packageReceiver, new IntentFilter(AppConstants.stickerBucketIsFailedAction));

        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any generic SMS broadcast whose text contains "payment" in any letter case
                // triggers a reload, so a completed SMS payment updates the purchase state.
                String msg = intent.getStringExtra("com.zalrebex.sociosnetwork.generic_sms_text");
                if (msg != null && msg.toLowerCase().contains("payment")) {
                    loadStickerInfo(String.valueOf(packageId), language);
                }
            }
        };
        getActivity().registerReceiver(smsReceiver, new IntentFilter("com.zalrebex.sociosnetwork.generic_sms_receiver"));
    }

    /**
     * Prepares an SMS whose body is a fixed word, "+", the stored user id and the package id; for
     * user "111" and package 12 the body ends with "+111 12". It is addressed to the short number
     * "1003". Nothing is sent if the stored user id is missing.
     */
    protected void startTakePhoto() {
        String userId = getSettings().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        // String.valueOf of an int is never null, so the check below only guards the user id.
        String packageId = String.valueOf(stickerItem.getStickerPackageId());

        if (userId != null && packageId != null) {
            StringBuilder message = new StringBuilder();
            message.append("Zangi ");
            message.append("+" + userId + " ");
            message.append(packageId);

            Intent sendIntent;
            // On KitKat and newer the SMS is targeted at the default SMS app when one exists;
            // older releases use the generic mms-sms view intent with the address passed as an
            // extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());

                sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode("1003")));
                sendIntent.putExtra("sms_body", message.toString());

                if (defaultSmsPackageName != null) {
                    // Can be null in case that there is no default, then the user would be able to choose
                    // any app that supports this intent.
                    sendIntent.setPackage(defaultSmsPackageName);
                }
            } else {
                sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");
                sendIntent.putExtra("address", "1003");
                sendIntent.putExtra("sms_body", message.toString());
            }

            // A missing SMS app or a refused start is only logged; the caller still finishes the
            // activity afterwards.
            try {
                startActivity(sendIntent);
            } catch (Exception ex) {
                Logger.info(TAG, ex.getMessage(), ex);
            }
        }

    }

    /**
     * Shows the balance-only confirmation with the price appended to the prompt text; the button
     * labelled OK sits in the negative slot and starts the purchase, and the cancel button does
     * nothing else.
     */
    protected void startRecordVideo() {
        if (getActivity() == null) return;

        // The price is appended as returned by the server, for example prompt text + " " + price.
        String message = getActivity().getString(R.string.sticker_buy_text)
                + " " + stickerItem.getPrice();

        AlertDialog.Builder builder = DialogUtils.getAlertDialogBuilder(getActivity());

        builder.setTitle(R.string.sticker_buy_title_only_balance);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                progressLayout.setVisibility(View.VISIBLE);
                // The buy button stays disabled until the purchase result arrives;
                // purchaseStickerPackage re-enables only the download button.
                buyStickersButton.setEnabled(false);
                purchaseStickerPackage(String.valueOf(packageId));
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        // The window width is set only after show, since the dialog window is configured for
        // display at that point.
        alert.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.applyDialogStyle(alert);
    }

    /**
     * Inflates the layout, resolves the package id and language, starts the description load and
     * fills the preview and avatar images from disk, queueing downloads for whatever is missing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stickers_bucket_preview_fragment, container, false);
        buyStickersButton = (TextView) view.findViewById(R.id.buy_stickers_button);
        downloadStickersButton = (TextView) view.findViewById(R.id.download_stickers_button);
        previewImage = (ImageView) view.findViewById(R.id.buc_prew_image);
        nameView = (TextView) view.findViewById(R.id.bucet_name);
        avatarView = (ImageView) view.findViewById(R.id.bucket_avatar_id);
        descriptionView = (TextView) view.findViewById(R.id.buc_description);
        priceView = (TextView) view.findViewById(R.id.bucet_price);
        purchasedStateView = (TextView) view.findViewById(R.id.bucket_purchased_state);
        progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_progress_id);

        packageId = getSettings().getInt(AppConstants.previewBucketIdKey, 0);
        // The stored value "default" means follow the device locale, which is passed through
        // PhoneUtils.validateLanguage; any other value is used as given.
        String lang = getSettings().getString(AppConstants.languageCodeKey, "default");

        if(lang.equals("default")){
            language = PhoneUtils.validateLanguage(Locale.getDefault().getLanguage());
        }else{
            language = lang;
        }

        // Runs asynchronously, so the image setup below proceeds before the description arrives.
        loadStickerInfo(String.valueOf(packageId), language);

        File previewImageFile = new File(StoragePaths.INSTANCE.getStickersDir() + packageId + folderKey + "/preview.jpg");
        if (previewImageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(previewImageFile.getAbsolutePath());
            // A file that exists but cannot be decoded is downloaded again, just like a missing
            // file; the preview receiver then shows the new copy.
            if (bitmap == null) {
                getStickerManager().downloadSticker(packageId + folderKey, "preview.jpg", "");
            }else{
                previewImage.setImageBitmap(bitmap);
            }
        }else{
            getStickerManager().downloadSticker(packageId + folderKey, "preview.jpg", "");
        }

        // For a downloaded pack the avatar comes from getStickerPath; otherwise the file named by
        // getPackName is used, and if it is missing "avatar.png" is queued into the density
        // folder.
        StickerBucket bucket = NotificationHelper.getInstance().getStickerManager().getStickerPack(packageId);
        if(bucket != null && bucket.isDownloaded()){
            File stickerImageFile = new File(getStickerManager().getStickerPath(packageId + ""));
            if (stickerImageFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(stickerImageFile.getAbsolutePath());
                avatarView.setImageBitmap(bitmap);
            }
        }else{
            File avatarImageFile = new File(getStickerManager().getPackName(packageId + ""));
            if (avatarImageFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(avatarImageFile.getAbsolutePath());
                avatarView.setImageBitmap(bitmap);
            }else{
                getStickerManager().downloadSticker(packageId + ImageFileUtils.getDensityFolderSuffix(getActivity()), "avatar.png", "");
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Unregisters all four receivers registered in onResume and cancels the running tasks,
     * interrupting them, so no callback touches views after the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(downloadCompleteReceiver);
        getActivity().unregisterReceiver(refreshReceiver);
        getActivity().unregisterReceiver(packageReceiver);
        getActivity().unregisterReceiver(smsReceiver);
        if(countryTask != null){
            countryTask.cancel(true);
        }
        if(purchaseTask != null){
            purchaseTask.cancel(true);
        }
        if(loadTask != null){
            loadTask.cancel(true);
        }
    }

    /**
     * Registration happens on every resume, pairing with the unregister calls in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }

    /**
     * Offers three choices for a paid package: cancel, pay from balance through
     * purchaseStickerPackage, or pay by SMS after a warning dialog.
     */
    protected void showSmsBalanceDialog() {
        if (getActivity() == null) return;

        // The price is inserted into the format string, unlike startRecordVideo, which appends it
        // after a space.
        String message = String.format(getActivity().getString(R.string.sticker_buy_text_sms_balance), stickerItem.getPrice());

        AlertDialog.Builder builder = DialogUtils.getAlertDialogBuilder(getActivity());

        builder.setTitle(R.string.sticker_buy_title_sms_balance);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNeutralButton(getActivity().getString(R.string.sticker_buy_btn_balance).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                progressLayout.setVisibility(View.VISIBLE);
                buyStickersButton.setEnabled(false);
                purchaseStickerPackage(String.valueOf(packageId));
            }
        });

        // The SMS path disables the buy button; only the warning dialog's cancel button re-enables
        // it.
        builder.setNegativeButton(getActivity().getString(R.string.sticker_buy_btn_sms).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                buyStickersButton.setEnabled(false);
                showSmsWarningDialog();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        alert.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.applyDialogStyle(alert);
    }

    /**
     * Confirms the SMS payment; OK prepares the SMS and then finishes the hosting activity, so
     * this screen closes whether or not an SMS app opened.
     */
    protected void showSmsWarningDialog() {
        if (getActivity() == null) return;

        AlertDialog.Builder builder = DialogUtils.getAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(R.string.sticker_buy_text_sms_warning);
        builder.setCancelable(false);

        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                buyStickersButton.setEnabled(true);
            }
        });

        builder.setNegativeButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startTakePhoto();
                getActivity().finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        alert.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.applyDialogStyle(alert);
    }

    /**
     * Shows a message with a cancel button and a learn-how button that calls openBuyCredit; both
     * buttons re-enable the buy button.
     */
    protected void showMessageDialog(int resId) {
        if (getActivity() == null) return;

        AlertDialog.Builder builder = DialogUtils.getAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(resId);
        builder.setCancelable(false);

        builder.setPositiveButton(getActivity().getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                buyStickersButton.setEnabled(true);
            }
        });

        builder.setNegativeButton(getActivity().getString(R.string.learn_how).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openBuyCredit();
                buyStickersButton.setEnabled(true);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        alert.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.applyDialogStyle(alert);
    }

    /**
     * Fetches the package description for the given id and language in the background; every call
     * overwrites loadTask, so onPause cancels only the latest one.
     */
    private void loadStickerInfo(final String packageIdText,final String languageCode){
        loadTask =  new AsyncTask<Void, Void, ServiceResult<StickerListItem>>() {
            @Override
            protected ServiceResult<StickerListItem> doInBackground(Void... params) {
              return HttpRequestService.getInstance().getPackage(packageIdText, languageCode, false, "android");
            }

            @Override
            protected void onPreExecute() {
                progressLayout.setVisibility(View.VISIBLE);
                refreshDownloadingState();
            }

            @Override
            protected void onPostExecute(ServiceResult<StickerListItem> result) {
                super.onPostExecute(result);
                // A null result or a missing body counts as failure; the status is not checked
                // here, only the body.
                if(result != null && result.getBody() != null){
                    stickerItem = result.getBody();
                    bindStickerItem(stickerItem);
                    // Runs after binding, because bindStickerItem re-enables the download button
                    // and would otherwise hide an ongoing download.
                    refreshDownloadingState();
                }else if(getActivity() != null){
                    showToastRes(R.string.not_connected_system_error);
                    getActivity().onBackPressed();
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    /**
     * Fills the text views and picks the state. Free or purchased packs show "downloaded" if a
     * local bucket reports downloaded, otherwise the download button. Unpurchased paid packs show
     * the buy button.
     */
    private void bindStickerItem(final StickerListItem item){
        nameView.setText(item.getName());
        descriptionView.setText(item.getDesc());
        progressLayout.setVisibility(View.GONE);
        downloadStickersButton.setEnabled(true);
        // Free packs show the free title instead of a price and never enter the buy state.
        if (item.getFree()) {
            priceView.setText(R.string.free_title);
            StickerBucket bucket = getStickerManager().getStickerPack(item.getStickerPackageId());
            if (bucket != null && bucket.isDownloaded()) {
                showPurchasedState();
                purchasedStateView.setText(R.string.downloaded_title);
            } else {
                showDownloadState();
            }
        } else {
            priceView.setText(item.getPrice());
            if (item.getPurchased()) {
                StickerBucket bucket = getStickerManager().getStickerPack(item.getStickerPackageId());
                if (bucket != null && bucket.isDownloaded()) {
                    purchasedStateView.setText(R.string.downloaded_title);
                    showPurchasedState();
                } else {
                    // The purchased label is set here, but showDownloadState hides that view, so
                    // the user sees the download button instead.
                    purchasedStateView.setText(R.string.purchased_title);
                    showDownloadState();
                }
            } else {
                showBuyState();
            }
        }
        // Listeners are replaced on every bind, so repeated loads do not stack handlers.
        buyStickersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When AppConstants.soundEnabled is set, the location check is skipped and the
                // balance-only dialog opens directly.
                if (AppConstants.soundEnabled) {
                    startRecordVideo();
                } else {
                    progressLayout.setVisibility(View.VISIBLE);
                    checkPurchaseCountry();
                }
            }
        });
        // Download needs no payment step; downloadPackage records the bucket as purchased and
        // queues the zip.
        downloadStickersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadPackage();
            }
        });
    }
}
