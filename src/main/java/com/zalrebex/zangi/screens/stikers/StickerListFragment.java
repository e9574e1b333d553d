/*
 * Shows one tab's sticker packages in a RecyclerView. onCreateView builds the adapter over the
 * shared `stickers` list, reads the tab name from the "SELECTION_TAB_LIST" argument and calls
 * loadStickers. loadStickers fetches that tab's packages on a background executor, sorts them by
 * position, and on the main thread refills the list and refreshes the adapter. Three receivers
 * registered on the activity either refresh the adapter (a finished download) or reload the tab (a
 * bucket becoming ready or purchased), and onDestroyView unregisters all three, so each view must
 * register and unregister them in pairs. Tapping a row stores the package id in settings and opens
 * StickerMarketActivity.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class StickerListFragment extends BaseCallScreenFragment implements StickerListAdapter.OnStickerClickListener {

    private FrameLayout progressLayout;

    private RecyclerView stickersRecyclerView;
    private StickerListAdapter stickersAdapter;
    private ArrayList<StickerListItem> stickers;

    private BroadcastReceiver reloadReceiver;
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver downloadReceiver;

    private String selectedTab;

    private static String TAG = StickerListFragment.class.getCanonicalName();

    public StickerListFragment() {
        setScreenId(ScreenId.STICKERS_LIST);
        setScreenTag(TAG);
    }

    private void startTakePhoto() {
        // Only notifies the adapter; this works because the adapter was built with the same
        // `stickers` instance that loadStickers refills.
        stickersAdapter.notifyDataSetChanged();
    }

    private void loadStickers(String tabName) {
        // The spinner shown here is hidden only in onPostExecute when the result is non-null, so a
        // null response leaves it visible.
        progressLayout.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, ServiceResult<StickersServiceResultItem>>() {

            @Override
            protected ServiceResult<StickersServiceResultItem> doInBackground(Void... params) {
                // "default" serves as both the fallback and a marker. If nothing is stored, or the
                // stored code is "default", the device language mapped through
                // PhoneUtils.getLanguageCode is used. Any other stored code, e.g. "fr", is sent as
                // is.
                String storeLocale = "default";
                String langCode = getSettings().getString(AppConstants.languageCodeKey, storeLocale);
                // An empty string is sent when no sticker country code has been saved.
                String phoneNumber = getSettings().getString(AppConstants.stickerCountryCodeKey, "");
                storeLocale = langCode.equals(storeLocale) ? PhoneUtils.getLanguageCode(Locale.getDefault().getLanguage()) : langCode;
                ServiceResult<StickersServiceResultItem> response = HttpRequestService.getInstance().getPackageByTab(tabName, "android", storeLocale, phoneNumber, false);
                if (response != null && response.getBody() != null) {
                    List<StickerListItem> list = response.getBody().getStickers();
                    if (list.size() > 0) {
                        // Sorting runs on the background thread and reorders the body's own list
                        // in place, so onPostExecute copies an already ordered list.
                        Collections.sort(list, new Comparator<StickerListItem>() {
                            @Override
                            public int compare(StickerListItem sticker1, StickerListItem sticker2) {
                                // Ascending by position: positions 3 and 1 give 2, so the item
                                // with position 1 comes first.
                                return sticker1.getPosition() - sticker2.getPosition();
                            }
                        });
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(ServiceResult<StickersServiceResultItem> result) {
                super.onPostExecute(result);
                // A null result changes nothing. A result with a null body hides the spinner and
                // keeps the old list, but still refreshes the adapter.
                if (result != null) {
                    progressLayout.setVisibility(View.GONE);
                    if (result.getBody() != null) {
                        // Cleared and refilled rather than replaced, because the adapter keeps a
                        // reference to this exact list.
                        stickers.clear();
                        stickers.addAll(result.getBody().getStickers());
                    }
                    startTakePhoto();
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stickers_list_fragment, container, false);
        Bundle bl = getArguments();
        // Must exist before the adapter below is constructed with it.
        stickers = new ArrayList<>();

        progressLayout = (FrameLayout) view.findViewById(R.id.progress_layout_id);
        stickersRecyclerView = (RecyclerView) view.findViewById(R.id.stickers_recycler_view);

        stickersRecyclerView.setLayoutManager(new LinearLayoutManager(MainApplication.Companion.getMainContext()));
        stickersAdapter = new StickerListAdapter(MainApplication.Companion.getMainContext(), stickers);
        stickersRecyclerView.setAdapter(stickersAdapter);

        stickersAdapter.setListener(this);

        // The key matches the one StickerTabsAdapter.getItem writes when it creates this fragment.
        selectedTab = bl.getString("SELECTION_TAB_LIST");
        loadStickers(selectedTab);

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a true "download_complite" extra triggers a refresh; any other intent on
                // this action is ignored.
                if(intent.getBooleanExtra("download_complite", false)) {
                    startTakePhoto();
                }
            }
        };
        // Registered on the activity rather than the fragment, so it stays live until
        // onDestroyView removes it.
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));

        reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadStickers(selectedTab);
            }
        };
        getActivity().registerReceiver(reloadReceiver, new IntentFilter(AppConstants.stickerBucketIsReadyAction));

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadStickers(selectedTab);
            }
        };
        getActivity().registerReceiver(updateReceiver, new IntentFilter(AppConstants.stickerBucketPurchasedAction));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the three registrations in onCreateView. A new receiver object is created for
        // every view, so each one must be removed here.
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(reloadReceiver);
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStickerClick(int position) {
        // The position indexes `stickers`, the same list the adapter shows. The chosen package id
        // is passed through settings, and a screen state of 3 through getActivityArgs2, before the
        // market activity starts.
        getSettings().putInt(AppConstants.stickerPackageIdKey, stickers.get(position).getStickerPackageId());
        Intent intent = new Intent(getActivity(), StickerMarketActivity.class);
        getActivityArgs2().putInt("com.zalrebex.sociosnetwork.STICKERS_SCREEN_STATE", 3);
        getActivity().startActivity(intent);
    }
}
