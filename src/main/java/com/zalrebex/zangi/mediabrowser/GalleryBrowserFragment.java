/*
 * Shows a conversation's image, GIF and video messages full-screen in a swipeable pager, with a
 * header naming the sender and date and a bottom bar for delete, save and forward. onCreateView
 * loads the conversation's media from storage, appends the member messages of collages and opens
 * the pager at the message whose id matches startMsgId. From then on, notifications and a
 * broadcast keep the adapter's list, progress bars and bottom bar in sync with transfers, saves
 * and deletions. Observers and the receiver are registered in onResume and removed in onPause. The
 * entry and exit animations and drag-to-dismiss are driven through the ViewAnimationCallback
 * methods, which use the host's GalleryBrowserCallback to find the matching view.
 */
package com.zalrebex.zangi.mediabrowser;

import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.giphy.GiphyResult;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.mediabrowser.fullscreen.FullscreenMediaAdapter;
import com.zalrebex.zangi.screens.sms.MessageForwardFragment;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.utils.AppFormats;
import com.zalrebex.zangi.utils.AppUtils;
import com.google.android.material.appbar.AppBarLayout;

import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator;
import at.wirecube.additiveanimations.additive_animator.BaseAdditiveAnimator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

/**
 * The fragment itself is the bottom bar's delegate, the animators' callback and the adapter's icon
 * listener, so the one instance receives bar clicks, animation queries and icon toggles.
 */
public class GalleryBrowserFragment
        extends
        Fragment
        implements
        BottomBar.BottomBarDelegate,
        ViewAnimationCallback,
        View.OnClickListener,
        View.OnKeyListener,
        FullscreenMediaAdapter.IconsVisibilityListener {
    /**
     * Canonical class name, used as the tag for every Logger call here.
     */
    public static final String TAG = GalleryBrowserFragment.class.getCanonicalName();

    private BottomBar bottomBar;

    private ActionBar actionBar;

    private Toolbar toolbar;

    public ViewPager pager;

    private RelativeLayout mainLayout;

    private AppBarLayout topLayout;

    private FullscreenMediaAdapter adapter;

    private View rootView;

    /**
     * The same list reference is passed to the adapter constructor, and the broadcast receiver
     * swaps elements in it in place before notifying the adapter.
     */
    private List<ZangiMessage> messages;


    private RoundImageView animateImage;
    /**
     * Starts empty so that, when no id is supplied, no message matches and the pager opens at
     * position 0; it survives recreation through onSaveInstanceState.
     */
    private String startMsgId = "";
    private String conversationKey;
    /**
     * The non-GIF message handed to the chat screen for deletion; it is removed from the adapter
     * only once INVITE_IMAGE_BROWSER_TO_DELETE_ITEM reports that the deletion happened.
     */
    private ZangiMessage pendingMessage = null;
    private List<String> deletedMessageIds = new ArrayList<>();
    /**
     * Records whether onPause stopped a playing video, so that onResume restarts it exactly once.
     */
    private boolean needsRestore = false;
    /**
     * False while the current page's file is downloading, which forces the bottom bar into its
     * delete-only state; page selection and download completion set it back to true.
     */
    private boolean isDownloadComplete = true;
    private ImageView shareImage;
    private GalleryBrowserCallback callback;

    /**
     * Registered in onResume for the XMPP_MESSAGES_REPLACE action and unregistered in onPause, so
     * replacements are applied only while the screen is in front.
     */
    private BroadcastReceiver messageUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the "msgId" extra when present and otherwise falls back to "msgId2"; the key is
            // chosen by which extra is non-null.
            String msgId = intent.getStringExtra(intent.getStringExtra("msgId") == null ? "msgId2" : "msgId");
            Logger.info(TAG, "update received");
            if (msgId != null) {
                ZangiMessage msg = Engine.getInstance().getStorage().getMessageByMsgId(msgId);

                // An entry is replaced when its id equals the stored message's rel or its own id.
                // set() keeps the list size unchanged, so the for-each loop carries on without a
                // concurrent-modification failure.
                String rel = msg.getRel();
                for (ZangiMessage message : messages) {
                    if (message.getMsgId().equals(rel) || message.getMsgId().equals(msg.getMsgId())) {
                        messages.set(messages.indexOf(message), msg);
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }
    };

    /**
     * Every observer is keyed by this fragment, and removeObserverFromAll in onPause and
     * onDestroyView drops them all, so each onResume registers the full set again without
     * duplicates.
     */
    private void registerEventListeners() {
        // Confirmation from the chat screen after a gallery delete. Only the pending message is
        // removed, from the adapter's holders (keyed by message id) and from its message list.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, (filter)-> {
            boolean isMessageDeleted = ((Intent)filter).getBooleanExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", false);
            if (isMessageDeleted && (pendingMessage != null)) {
                adapter.getHolders().remove(pendingMessage.getMsgId());
                adapter.getMessages().remove(pendingMessage);
                // With nothing left to show, the browser closes itself through a back press;
                // otherwise the pager is rebuilt from the shortened list.
                if (adapter.getHolders().size() == 0) {
                    getActivity().onBackPressed();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
            return Unit.INSTANCE;
        });


        // Passes the transfer id to the adapter so that the page can track its file transfer.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.CREATE_TRANSFER_ID, (filter)-> {
            handleTransferId(((Intent)filter));
            return Unit.INSTANCE;
        });


        // The payload is the saved message itself. The bar is refreshed only when it is the very
        // same object shown on the current page, since the check compares references, not ids.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.SAVE_FILE, (filter)-> {
            ZangiMessage message = (ZangiMessage)filter;
            if (filter != null) {
                if (message == adapter.getMessage(pager.getCurrentItem())) {
                    updateBottomBar(message);
                }
            }
            return Unit.INSTANCE;
        });


        // Removes any deleted file's message, whatever page it is on, and closes the browser when
        // it was the last one.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.FILE_DELETED, (filter)-> {
            ZangiMessage message = (ZangiMessage)filter;
            if (filter != null) {
                adapter.getHolders().remove(message.getMsgId());
                adapter.getMessages().remove(message);
                if (adapter.getHolders().size() == 0) {
                    getActivity().onBackPressed();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
            return Unit.INSTANCE;
        });



        // Upload progress is forwarded by message id; the adapter decides which page, if any,
        // shows it.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.MEDIA_FILE_UPLOADING_PROGRESS, (filter)-> {
            String msgId = ((Intent)filter).getStringExtra("msgId");
            long progress = ((Intent)filter).getLongExtra("progress", 0);
            adapter.setMediaProgress(msgId, progress);

            return Unit.INSTANCE;
        });


        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.MEDIA_FILE_UPLOADING_COMPLETED, (filter)-> {
            String msgId = ((Intent)filter).getStringExtra("msgId");

            adapter.finishMediaProgress(msgId);

            return Unit.INSTANCE;
        });


        // Reacts only when the downloading message is on the current page, comparing ids, and
        // switches the bar to its delete-only state.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.FILE_DOWNLOADED_INPROGRESS, (filter)-> {
            ZangiMessage msg = (ZangiMessage)filter;
            if (msg != null) {
                if (msg.getMsgId().equals(adapter.getMessage(pager.getCurrentItem()).getMsgId())) {
                    isDownloadComplete = false;
                    updateBottomBar(msg);
                }
            }

            return Unit.INSTANCE;
        });


        // Clears the in-progress flag for the current page so that updateBottomBar can offer save
        // or show saved again.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.FILE_DOWNLOAD_COMPLETE, (filter)-> {
            ZangiMessage msg = (ZangiMessage)filter;
            if (msg != null) {
                if (msg.getMsgId().equals(adapter.getMessage(pager.getCurrentItem()).getMsgId())) {
                    isDownloadComplete = true;
                    updateBottomBar(msg);
                }
            }

            return Unit.INSTANCE;
        });


        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.MEDIA_FILE_UPLOADING_FAILD, (filter)-> {
            String msgId = ((Intent)filter).getStringExtra("msgId");
            adapter.onMediaFailed(msgId);
            return Unit.INSTANCE;
        });


        // Compression progress is read from the same "progress" extra and fed through the same
        // setMediaProgress path as upload progress.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.MEDIA_FILE_COMPRESS, (filter)-> {
            String msgId = ((Intent)filter).getStringExtra("msgId");
            long duration = ((Intent)filter).getLongExtra("progress", 0);
            adapter.setMediaProgress(msgId, duration);
            return Unit.INSTANCE;
        });
    }

    /**
     * Builds a 48dp bar pinned to the bottom of mainLayout, with the forward icon on the right. It
     * must run after mainLayout is looked up and before the adapter is built, because the adapter
     * is given this bar.
     */
    private void addBottomBar(View view) {
        bottomBar = new BottomBar(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleDpToPx(48));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(params);
        bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
        bottomBar.setDelegate(this);
        mainLayout.addView(bottomBar);
    }

    /**
     * Picks one of three states. During a low-data transfer failure or an unfinished download,
     * only delete is shown. With no stored Giphy record for the remote path and a GIF or a file
     * still in the hidden incoming folder, a white Save title is shown. Otherwise a dimmed Saved
     * title appears next to delete. Example: a plain image whose file lies outside the hidden
     * folder makes isSavedFile false, so it shows Saved.
     */
    private void updateBottomBar(ZangiMessage message) {
        if (message == null) {
            return;
        }

        // Notifications can arrive after detach, and getResources below requires an attached
        // fragment.
        if (!isAdded()) {
            return;
        }

        // This context is used only for the title strings; the colours still come from the
        // fragment's own getResources.
        Context context;
        if(getContext()!=null){
            context=getContext();
        }else{
            context= MainApplication.Companion.getAppContext();
        }

        Giphy giphy = Engine.getInstance().getStorage().getGiphy(message.getFileRemotePath());

        if (message.getTransferStatus() == MessageTransferStatus.transferFaildByLowDataUsage || !isDownloadComplete) {
            bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
            bottomBar.showLeftItem();
            bottomBar.hideTitle();
        } else {
            if ((giphy == null) && (message.isGif() || isSavedFile(message))) {
                bottomBar.setTitle(context.getResources().getString(R.string.save));
                bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white));
                bottomBar.showTitle();
                // A valid GIF in the save state hides delete, while an invalid one keeps delete
                // reachable.
                if (message.isValidGif()) {
                    bottomBar.hideLeftItem();
                } else {
                    bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
                    bottomBar.showLeftItem();
                }
            } else {
                bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
                bottomBar.setTitle(context.getResources().getString(R.string.saved));
                bottomBar.showLeftItem();
                bottomBar.showTitle();
                bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white_trans_40));
            }
        }
    }

    /**
     * True only when the message failed or has a valid file, and its non-null path contains the
     * hidden incoming directory; updateBottomBar treats that case as not yet saved to the gallery
     * and offers Save.
     */
    private boolean isSavedFile(ZangiMessage message) {
        if ((message.isMessageTransferStatusFaild()) || (message.isValidFile())) {
            String filePath = message.getFilePath();
            if (filePath == null) {
                return false;
            } else if (filePath.contains(StoragePaths.INSTANCE.getIncomingDirHidden())) {
                return true;

            }
        }

        return false;
    }

    /**
     * The animator's starting value is taken from the bottom bar's current alpha.
     */
    @Override
    public float getInitialScale() {
        return bottomBar.getAlpha();
    }

    @Override
    public RoundImageView getPreviewImage() {
        return animateImage;
    }

    /**
     * Marks the host busy before leaving; onResume of a later instance clears the flag through the
     * same callback.
     */
    @Override
    public void dismissFullPreview() {
        if (getActivity() != null) {
            if (callback != null) {
                callback.setBusy(true);
            }
            getActivity().onBackPressed();
        }
    }

    @Override
    public void setPagerVisibility(int visibility) {
        if (pager != null) {
            pager.setVisibility(visibility);
        }
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Asks the host for the view matching the current page, for the exit animation. A collage
     * member is resolved through its parent: message 7 with parent 3 gives resolveItem(3, 7),
     * while parent 0 gives resolveItem(7, 7). Returns null without a callback or a message.
     */
    @Override
    public AnimatorView getAnimatorView2() {
        ZangiMessage message = adapter.getMessage(pager.getCurrentItem());
        if (callback != null && message != null) {
            Long parentId = message.getParentId();
            if (parentId > 0) {
                return callback.resolveItem(message.getParentId(), message.getId());
            } else {
                return callback.resolveItem(message.getId(), message.getId());
            }
        }

        return null;
    }

    /**
     * Only listener target is the header's share image, set up in onCreateView, so a click shares
     * the current page's message.
     */
    @Override
    public void onClick(View view) {
        shareMessage(adapter.getMessage(pager.getCurrentItem()));
    }

    /**
     * Clears the menu here; the actual items are inflated in onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // newInstance stores these values in fields rather than arguments, so they are restored
        // here after recreation; the callback is not restored, and its uses are null-checked.
        rootView = inflater.inflate(R.layout.screen_application_gallery_browser, container, false);
        if (savedInstanceState != null) {
            startMsgId = savedInstanceState.getString("startMsgId", "");
            conversationKey = savedInstanceState.getString("conversationKey");
        }
        setHasOptionsMenu(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View toolbarShadow = rootView.findViewById(R.id.toolbar_shadow);
            if (toolbarShadow != null) {
                toolbarShadow.setVisibility(View.GONE);
            }
        }
        topLayout = rootView.findViewById(R.id.layout_top);
        toolbar = rootView.findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar with an empty title; the sender's name and
        // the date go into separate text views in bindMessageInfo.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setHideOnContentScrollEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setTitle("");
            }
        }

        mainLayout = rootView.findViewById(R.id.gallery_main_layout);
        int startPosition = 0;
        messages = Engine.getInstance().getStorage().getConversationMediaFiles(conversationKey, false);
        // Messages of collages are added one by one after the loaded list
        List<ZangiMessage> listAfterRemoveCollage = new ArrayList<ZangiMessage>();
        if (messages != null) {
            for (int j = 0; j < messages.size(); j++) {

                // Only messages with a non-empty id list contribute, and ids that storage cannot
                // resolve are skipped. Example: [A, C], where C lists c1 and c2, becomes [A, C,
                // c1, c2], with the collage entry itself left in place.
                if (messages.get(j).getMessagesIdsList() != null && !messages.get(j).getMessagesIdsList().isEmpty()) {
                    for (int i = 0; i < messages.get(j).getMessagesIdsList().size(); i++) {
                        ZangiMessage newMessage = Engine.getInstance().getStorage().getMessage(messages.get(j).getMessagesIdsList().get(i));
                        if (newMessage != null) {
                            listAfterRemoveCollage.add(newMessage);
                        }
                    }
                }
            }
        }

        if (!listAfterRemoveCollage.isEmpty()) {
          messages.addAll(listAfterRemoveCollage);
        }


        // The start position is the first index whose id equals startMsgId, and stays 0 when none
        // does.
        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getMsgId().equals(startMsgId)) {
                    startPosition = i;
                    break;
                }
            }
        }

        animateImage = rootView.findViewById(R.id.animate_image);
        pager = rootView.findViewById(R.id.pager);

        addBottomBar(rootView);

        // The action bar and bottom bar must already exist here, since the adapter receives both
        // and manages their visibility.
        adapter = new FullscreenMediaAdapter((AppCompatActivity)getActivity(), messages, pager, ((AppCompatActivity)getActivity()).getSupportActionBar(), bottomBar);
        adapter.iconsListener = this;
        pager.setAdapter(adapter);
        pager.setPageTransformer(true, new ZoomOutPageTransformer());

        // Read before setCurrentItem(startPosition) runs, so this header and bar reflect the
        // pager's item at this moment; onPageScrolled rebinds both once the pager moves.
        final ZangiMessage message = adapter.getMessage(pager.getCurrentItem());
        bindMessageInfo(rootView, message);

        // ViewPager raises any limit below 1 to 1, so neighbouring pages are still kept.
        pager.setOffscreenPageLimit(0);
        pager.setDrawingCacheEnabled(false);

        // onPageScrolled fires repeatedly during drags and on setCurrentItem, so the header, bar
        // and adapter follow the pager continuously. onPageSelected only resets the download flag,
        // which is why a new page's bar starts from the completed state.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                isDownloadComplete = true;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                ZangiMessage message = adapter.getMessage(pager.getCurrentItem());

                bindMessageInfo(rootView, message);
                updateBottomBar(message);
                adapter.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pager.setCurrentItem(startPosition);

        // Decodes the bitmap for each page. Images and videos use the thumbnail while still
        // sending, otherwise the full file, falling back to the thumbnail when that file no longer
        // exists. Thumbnail types always use the thumbnail, and other types keep an empty path.
        // Any exception yields a null bitmap and is logged.
        ImageLoader imageLoader = new ImageLoader(getActivity(), false, true) {
            @Override
            protected Bitmap processBitmap(Object item) {
                Bitmap b;

                try {
                    ZangiMessage message = (ZangiMessage) item;
                    String path = "";
                    switch (message.getMessageType()) {
                        case image:
                        case video:
                            Logger.info(GalleryBrowserFragment.TAG, "is file");

                            if(message.isInSendingProcess()){
                                path = message.getThumbPath();
                            } else {
                                path = message.getFilePath();
                                if (!new File(path).exists()) {
                                    path = message.getThumbPath();
                                }
                            }

                            break;
                        case thumb_image:
                        case thumb_video:
                            Logger.info(GalleryBrowserFragment.TAG, "is thumb");
                            path = message.getThumbPath();
                            break;
                    }
                    Logger.info("====p ", "path: " + path);
                    b = ImageFileUtils.loadScaledBitmap(path, 0);
                } catch (Exception e) {
                    b = null;
                    Logger.error(GalleryBrowserFragment.TAG, e.getMessage(), e);
                }

                return b;
            }
        };

        // shareImage is looked up inside bindMessageInfo, which ran above, so the click listener
        // can be attached here.
        if (shareImage != null) {
            shareImage.setOnClickListener(this);
        }
        adapter.setImageLoader(imageLoader);

        updateBottomBar(message);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("startMsgId", startMsgId);
        outState.putString("conversationKey", conversationKey);
    }

    /**
     * Also drops the observers when the view goes away without a matching onPause removal.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationCenter.INSTANCE.removeObserverFromAll(this);
    }

    /**
     * Delete action. It does nothing when the adapter cannot build animation parameters, whatever
     * the message type.
     */
    @Override
    public void onLeftItemClick() {


      GiphyResult animationParams = adapter.createAnimationParams();

      if(animationParams==null){
          return;
      }

        ZangiMessage message = adapter.getMessage(pager.getCurrentItem());

        deletedMessageIds.add(message.getMsgId());
        // GIFs are removed through the signaling handler and the bar is refreshed in place. Other
        // media are passed to the open conversation screen with the delete-from-gallery flag, and
        // removal from this pager waits for the INVITE_IMAGE_BROWSER_TO_DELETE_ITEM notification.
        if (message.isGif() && animationParams != null) {
            Logger.warning("GIPHY ", "ApplicationGalleryBrowser click ->  delete_gif");
            SignalingMessageHandler.INSTANCE.removeGif(animationParams);
            updateBottomBar(message);
        } else {
            if (ChatScreenManager.INSTANCE.getActivityRef() != null) {
                pendingMessage = message;
                ChatScreenManager.INSTANCE.getConversationScreenRef().get().addMessage(message, true);
                ChatScreenManager.INSTANCE.setDeleteFromGallery(true);
            }

        }
    }

    /**
     * Mirrors onResume. It unregisters the receiver, stops any video while remembering whether one
     * was stopped, and drops all observers.
     */
    @Override
    public void onPause() {
        getActivity().unregisterReceiver(messageUpdateReceiver);
        needsRestore = adapter.stopVideo();
        NotificationCenter.INSTANCE.removeObserverFromAll(this);

        super.onPause();
    }

    /**
     * Inflates the gallery toolbar menu, then hides its share and forward items, because sharing
     * goes through the header image and forwarding through the bottom bar.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            menu.clear();
        }
        getActivity().getMenuInflater().inflate(R.menu.gallery_tool_bar, menu);
        menu.findItem(R.id.share_dutton).setVisible(false);
        menu.findItem(R.id.forward_button).setVisible(false);
    }

    /**
     * Registers the receiver and observers only while attached to an activity. It clears the
     * host's busy flag and resumes a video stopped in onPause. It also re-enables the forward
     * button that forwardMessage disabled.
     */
    @Override
    public void onResume() {
        if (getActivity() != null) {
            IntentFilter f = new IntentFilter();
            f.addAction("com.zalrebex.sociosnetwork.XMPP_MESSAGES_REPLACE");
            getActivity().registerReceiver(messageUpdateReceiver, f);
            registerEventListeners();
        }
        if (callback != null) {
            callback.setBusy(false);
        }
        if (needsRestore) {
            needsRestore = false;
            adapter.playVideo();
        }

        if (ChatScreenManager.INSTANCE.getConversationScreenRef() != null) {
            ChatScreenManager.INSTANCE.getConversationScreenRef().get().clearMessageFocus();
        }
        bottomBar.getRightItem().setClickable(true);
        super.onResume();
    }

    /**
     * Forwards the message on the current page.
     */
    @Override
    public void onRightItemClick() {
        Logger.warning("GIPHY ", "ApplicationGalleryBrowser click ->  save gif");
        forwardMessage(adapter.getMessage(pager.getCurrentItem()));
    }

    /**
     * Save action. GIFs go through saveGif, with an early return when no animation parameters
     * exist, and other media are copied to the gallery; the bar is then refreshed to show the new
     * state.
     */
    @Override
    public void onTitleClick() {
        ZangiMessage message = adapter.getMessage(pager.getCurrentItem());

        if (message.isGif()) {


            GiphyResult animationParams = adapter.createAnimationParams();

            if(animationParams==null){
                return;
            }

            SignalingMessageHandler.INSTANCE.saveGif(animationParams);
        } else {
            ImageFileUtils.saveMessageFileToGallery(message);
        }
        updateBottomBar(message);
    }

    /**
     * Returning false lets every key event continue to other handlers.
     */
    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        return false;
    }

    /**
     * Hides the action bar, bottom bar and pager until the entry animation reveals them. Posting
     * the animator delays it until the view has been laid out.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        actionBar.hide();
        bottomBar.setVisibility(View.GONE);
        pager.setVisibility(ViewPager.INVISIBLE);
        view.post(() -> new ImageTransitionAnimator(this, false, false, false).startAnimation());
        adapter.setTouchListener(new ImageDragTouchListener(this));
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returns the pager's visibility constant, not a page index, and GONE when there is no pager.
     */
    @Override
    public int getCurrentPage() {
        if (pager != null) {
            return pager.getVisibility();
        }
        return ViewPager.GONE;
    }

    /**
     * Resource 0 clears the right icon, so the forward icon disappears along with the share image.
     */
    @Override
    public void setIconsVisibility(boolean visible) {
        if (bottomBar != null) {
            if (!visible) {
                bottomBar.setRightImageResource(0);
            } else {
                bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
            }
        }
        if (shareImage != null) {
            if (!visible) {
                shareImage.setVisibility(View.GONE);
            } else {
                shareImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The id is read as an int and widened. The default of 0, meaning the extra is absent, and
     * negative values are ignored.
     */
    private void handleTransferId(Intent data) {
        String msgId = data.getStringExtra("msgId");
        long trId = data.getIntExtra("trId", 0);

        if (trId > 0) {
            adapter.onFileTransferStarted(msgId, (int) trId);
        }
    }

    /**
     * The callback, start id and conversation key are assigned directly before the fragment is
     * attached, and onCreateView relies on them to load and position the list.
     */
    public static GalleryBrowserFragment newInstance(GalleryBrowserCallback callback, String startMessageId, String conversationKey) {
        GalleryBrowserFragment fragment = new GalleryBrowserFragment();
        fragment.callback = callback;
        fragment.setStartMsgId(startMessageId);
        fragment.setConversationKey(conversationKey);
        return fragment;
    }

    /**
     * The bottom bar takes the exact visibility passed in, while the action bar is hidden only for
     * GONE, so INVISIBLE still shows it.
     */
    @Override
    public void setToolbarVisibility(int visibility) {
        bottomBar.setVisibility(visibility);
        if (actionBar != null) {
            if (visibility == ViewPager.GONE) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    public void setStartMsgId(String startMsgId) {
        this.startMsgId = startMsgId;
    }

    public void setConversationKey(String conversationKey) {
        this.conversationKey = conversationKey;
    }

    /**
     * Fades the black background from one alpha to another while the header and bottom bar fade
     * over the same range. Example: fromAlpha 1.0 and toAlpha 0.5 give alpha 255 and then (int)
     * 127.5 = 127.
     */
    @Override
    public void animateBackgroundAlpha(float fromAlpha, float toAlpha, long duration) {
        int opeaque = android.graphics.Color.argb((int) (fromAlpha * 255), 0, 0, 0);
        int transparent = android.graphics.Color.argb((int) (toAlpha * 255), 0, 0, 0);
        mainLayout.setBackgroundColor(opeaque);
        BaseAdditiveAnimator colorAnimator = AdditiveAnimator.animate(mainLayout).backgroundColor(transparent);
        colorAnimator.setDuration(duration);
        ((AdditiveAnimator) colorAnimator).start();
        topLayout.setAlpha(fromAlpha);
        bottomBar.setAlpha(fromAlpha);
        AdditiveAnimator.animate(new View[]{topLayout, bottomBar}).alpha(toAlpha).start();
    }

    /**
     * Applies the alpha at once with no animation; for example, 0.2 gives a background alpha of
     * (int) 51.0 = 51.
     */
    @Override
    public void setBackgroundAlpha(float alpha) {
        mainLayout.setBackgroundColor(android.graphics.Color.argb((int) (alpha * 255), 0, 0, 0));
        topLayout.setAlpha(alpha);
        bottomBar.setAlpha(alpha);
    }

    /**
     * Disables the forward button so that repeated taps cannot open several forward screens, and
     * onResume re-enables it. The message and the title resource are sent as intent extras to the
     * forward screen.
     */
    public void forwardMessage(ZangiMessage msg) {
        bottomBar.getRightItem().setClickable(false);
        Intent intent = new Intent();
        intent.putExtra(AppConstants.forwardMessageObjectKey, msg);
        intent.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
        Engine.getInstance().getAudioHelper().openScreen(MessageForwardFragment.class, intent, null, false);
    }

    /**
     * Resolves the sender's name from contacts first, then findProfile, then getProfile, and falls
     * back to an empty string. The date uses the app's date format. It also caches the header's
     * share image view.
     */
    @SuppressLint("ResourceAsColor")
    private void bindMessageInfo(View v, ZangiMessage message) {
        if (message == null) {
            return;
        }
        TextView tvName = (TextView) v.findViewById(R.id.tv_name_toolbar);
        TextView tvDate = (TextView) v.findViewById(R.id.tv_date_toolbar);
        shareImage = (ImageView) v.findViewById(R.id.img_share);
        String name = message.getFrom();
        String nameStr = "";

        ZangiContact contact = ContactsManager.INSTANCE.findContactByNumber(name);
        if (contact == null) {
            Profile profile = ProfileService.getInstance().findProfile(name);
            if (profile == null) {
                profile = ProfileService.getInstance().getProfile(name);
            }
            if (profile == null) {
                nameStr = "";
            } else {
                nameStr = profile.getDisplayName();
                TextUtils.isEmpty(nameStr);
            }

        } else {
            nameStr = contact.getName();
        }

        Long time = message.getTime();
        long milliseconds = time;
        Date dateFormat = new Date(milliseconds);
        String stringDate = new SimpleDateFormat(AppFormats.INSTANCE.getDateFormat()).format(dateFormat);

        tvDate.setText(stringDate);
        tvName.setText(nameStr);
    }

    /**
     * Does nothing when the file is missing. The MIME type follows the message type, and GIFs also
     * carry their extra as "id"; for any other type, no type is set.
     */
    public void shareMessage(ZangiMessage message) {
        File file = new File(message.getFilePath());
        if (file.exists()) {
            Intent share = new Intent(Intent.ACTION_SEND);
            if (message.getMessageType() == MessageType.video) {
                share.setType("video/*");
            } else if (message.getMessageType() == MessageType.image) {
                if (message.isGif()) {
                    share.setType("image/gif/*");
                    share.putExtra("id", message.getExtra());
                } else {
                    share.setType("image/*");
                }
            }
            // From API 24, a FileProvider content URI with a read grant is used, and if
            // getUriForFile throws, a file URI is used instead; older versions use the file URI
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Uri imageUri = FileProvider.getUriForFile(getContext(), "com.zalrebex.sociosnetwork.provider", file);
                    share.putExtra(Intent.EXTRA_STREAM, imageUri);
                    share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    Uri uri = Uri.fromFile(file);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                }
            } else {
                Uri uri = Uri.fromFile(file);
                share.putExtra(Intent.EXTRA_STREAM, uri);
            }


            startActivity(Intent.createChooser(share, "Share images to.."));
        }
    }

    /**
     * The current page's thumbnail is used as the snapshot for the transition animators.
     */
    @Override
    public Bitmap getSnapshotBitmap() {
        ZangiMessage message = adapter.getMessage(pager.getCurrentItem());
        if (message != null) {
            return message.getThumbnail(getContext());
        }
        return null;
    }

    /**
     * Implemented by the screen that opened the browser. resolveItem maps a parent and message id
     * to the matching host view for the animations, and setBusy is set true on dismissal and false
     * on resume.
     */
    public interface GalleryBrowserCallback {
        AnimatorView resolveItem(Long parentId, Long msgId);

        void setBusy(boolean isBusy);
    }
}
