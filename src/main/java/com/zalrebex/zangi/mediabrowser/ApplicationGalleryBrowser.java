/*
 * Shows a conversation's image, video and gif messages in a full-screen swipeable pager, keeping a
 * toolbar (sender name, date, share icon) and a bottom bar (save/saved title, delete, forward) in
 * step with the page on screen. onCreate loads the media list from storage, may reverse it,
 * appends the messages referenced by grouped items, finds the page of the requested message id and
 * hands the list to FullscreenMediaAdapter with a custom image loader. Two broadcast receivers and
 * four NotificationCenter observers replace updated messages, pass transfer ids on and track
 * download state while the screen is open; onDestroy removes them. Ids of deleted items are
 * collected and returned as the activity result when the user goes back.
 */
package com.zalrebex.zangi.mediabrowser;

import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler;
import android.annotation.SuppressLint;
import androidx.appcompat.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.giphy.GiphyResult;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ContactSyncService;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.mediabrowser.fullscreen.FullscreenMediaAdapter;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.screens.sms.MessageForwardFragment;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.utils.AppFormats;
import com.zalrebex.zangi.utils.AppUtils;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.DialogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

public class ApplicationGalleryBrowser extends AppModeNotifierActivity implements View.OnClickListener, FullscreenMediaAdapter.IconsVisibilityListener, BottomBar.BottomBarDelegate {
	private static final String TAG = ApplicationGalleryBrowser.class.getCanonicalName();
	/**
	 * Set to the live screen in onCreate and cleared first thing in onDestroy.
	 */
	public static ApplicationGalleryBrowser sInstance;
	/**
	 * Set by onLeftItemClick before a delete starts; removeDeletedMessageFromAdapter relies on it,
	 * and the delete observer acts only while it is non-null.
	 */
	private ZangiMessage messageForDelete = null;
    private FullscreenMediaAdapter adapter;
    /**
     * The same list object is given to the adapter, so elements replaced here show up after
     * notifyDataSetChanged.
     */
    private List<ZangiMessage> zangiFiles;
    /**
     * Filled on every delete click, including gifs that are only removed from the saved gifs, and
     * returned by onBackPressed under "result".
     */
    private List<String> deletedMsgIds = new ArrayList<>();
    private String jid;
    private ViewPager viewPager;
    private ImageView imgShare;
    public static final String BUNDLE_MSG_ID = "message_id";
    public static final String BUNDLE_MSG_JID = "message_jid";
    public static final String isReverse_Order_Sort_Flag = "reverse_order"; //if messages region in Pager Viewer transferred in descending order
    public static boolean isReverseOrderSort;
    private Menu menu;
    private BottomBar bottomBar;
    /**
     * Cleared when a download of the current message is reported in progress and set again on any
     * download completion; while false, chechFileState shows only the delete item.
     */
    private boolean isDownloaded = true;


    /**
     * Reads the id from the "msgId" extra, or from "msgId2" when "msgId" is absent, loads the
     * stored message and puts it in place of every list item whose id equals the stored message's
     * rel value or its own id.
     */
    private  BroadcastReceiver updateImageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String msgId = intent.getStringExtra(intent.getStringExtra("msgId") == null ? "msgId2" : "msgId");
			Logger.info(TAG, "update received");
			if(msgId != null) {
				ZangiMessage message = NotificationHelper.getInstance().getStorage().getMessageByMsgId(msgId);
				String oldImageId = message.getRel();
				for(ZangiMessage zmessage : zangiFiles) {
					if(zmessage.getMsgId().equals(oldImageId) || zmessage.getMsgId().equals(message.getMsgId())) {
						// set replaces an element without changing the list's size, so the
						// for-each loop keeps going; indexOf finds the first element equal to the
						// matched one.
						zangiFiles.set(zangiFiles.indexOf(zmessage), message);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * Does the same work as the CREATE_TRANSFER_ID observer, for transfer ids that arrive as a
	 * broadcast.
	 */
	private BroadcastReceiver trasferIdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			createTransferId(intent);
		}
	};

	/**
	 * Picks one of three bottom bar states: delete only when the transfer failed for low data
	 * usage or a download is running; a white "save" title when the file still needs saving;
	 * otherwise a dimmed "saved" title plus delete. Example: a gif with no stored Giphy entry that
	 * passes isValidGif shows "save" and no delete item.
	 */
	private void chechFileState(ZangiMessage message) {
		if (message == null) {
			return;
		}
		// A stored Giphy entry for the remote path means the gif is already saved, so the "saved"
		// branch is taken.
		Giphy gif = NotificationHelper.getInstance().getStorage().getGiphy(message.getFileRemotePath());
		if (message.getTransferStatus() == MessageTransferStatus.transferFaildByLowDataUsage || !isDownloaded) {
			bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
			bottomBar.showLeftItem();
			bottomBar.hideTitle();
		} else {
			if (gif == null && (message.isGif() || isFileNotSaved(message))) {
				bottomBar.setTitle(getResources().getString(R.string.save));
				bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white));
				bottomBar.showTitle();
				if (message.isValidGif()) {
					bottomBar.hideLeftItem();
				} else {
					bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
					bottomBar.showLeftItem();
				}
			} else {
                bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
				bottomBar.setTitle(getResources().getString(R.string.saved));
				bottomBar.showLeftItem();
				bottomBar.showTitle();
				bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white_trans_40));
			}
		}
	}

	/**
	 * True only for a failed or valid file whose path lies in the hidden incoming folder; a file
	 * already moved elsewhere counts as saved.
	 */
	private boolean isFileNotSaved(ZangiMessage message) {
		return (message.isMessageTransferStatusFaild() || message.isValidFile()) && message.getFilePath() != null && message.getFilePath().contains(StoragePaths.INSTANCE.getIncomingDirHidden());
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_application_gallery_browser);
        sInstance = this;
	    // On Lollipop and later the shadow view is hidden when the layout has one.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    View view = findViewById(R.id.toolbar_shadow);
		    if (view != null) {
			    view.setVisibility(View.GONE);
		    }
	    }
        registerNotificationCenter();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

	    getSupportActionBar().setHideOnContentScrollEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
	    getSupportActionBar().setTitle("");

        jid = getIntent().getStringExtra(BUNDLE_MSG_JID);
        String id = getIntent().getStringExtra(BUNDLE_MSG_ID);

        zangiFiles = NotificationHelper.getInstance().getStorage().getConversationMediaFiles(jid, false);
        // The flag comes from the caller and is stored in a static field, so it stays readable
        // after this screen ends.
        isReverseOrderSort = getIntent().getBooleanExtra(isReverse_Order_Sort_Flag, false);
        if (isReverseOrderSort) {
            Collections.reverse(zangiFiles);
        }
        // messages of grouped items are appended to the list
        List<ZangiMessage> group = new ArrayList<>();
        if (zangiFiles != null) {
            for (int i = 0; i < zangiFiles.size(); i++) {
                if (zangiFiles.get(i).getMessagesIdsList() != null && !zangiFiles.get(i).getMessagesIdsList().isEmpty()) {
                    for (int j = 0; j < zangiFiles.get(i).getMessagesIdsList().size(); j++) {
                        ZangiMessage g_msg = NotificationHelper.getInstance().getStorage().getMessage(zangiFiles.get(i).getMessagesIdsList().get(j).longValue());
                        if (g_msg != null) {
                            group.add(g_msg);
                        }
                    }
                }
            }
        }
        if (!group.isEmpty()) {
            zangiFiles.addAll(group);
        }

        // Stays 0 when no message has the requested id, including a missing extra, so the pager
        // then opens on the first item.
        int pos = 0;
        for (int i = 0; i < zangiFiles.size(); i++) {
            if (zangiFiles.get(i).getMsgId().equals(id)) {
                pos = i;
                break;
            }
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
		// The bottom bar has to exist before the adapter is built, because the adapter takes it in
		// its constructor.
		createBottomToolBar();
		adapter = new FullscreenMediaAdapter(ApplicationGalleryBrowser.this, zangiFiles, viewPager, getSupportActionBar(), bottomBar);
	    viewPager.setAdapter(adapter);
		adapter.iconsListener = this;
        // The current item is still the first page here since setCurrentItem(pos) runs later; this
        // call also looks up imgShare, which the click listener below needs.
        ZangiMessage message = adapter.getMessage(viewPager.getCurrentItem());
        setContactInfoInToolbar(message);

        // ViewPager raises limits below 1 to its default of 1, so neighbouring pages are still
        // kept.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setDrawingCacheEnabled(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            // The toolbar and bottom bar refresh on every scroll callback rather than on
            // selection; the message comes from the pager's current item while position is the
            // leftmost page being shown.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                ZangiMessage message = adapter.getMessage(viewPager.getCurrentItem());
                setContactInfoInToolbar(message);
                chechFileState(message);
                adapter.onPageSelected(position);
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        viewPager.setCurrentItem(pos);

        ImageLoader mImageLoader = new ImageLoader(getBaseContext(), false, true) {
            @Override
            protected Bitmap processBitmap(Object bbm) {
                Bitmap bitmap = null;
                try {
                    ZangiMessage message = (ZangiMessage) bbm;
                    String path = "";
                    switch (message.getMessageType()) {
                        case thumb_image:
                        case thumb_video: {
                            Logger.info(TAG, "is thumb");
                            path = message.getThumbPath();
                            break;
                        }
                        case image:
                        case video: {
                            Logger.info(TAG, "is file");
                            if (!message.isInSendingProcess()) {
                                path = message.getFilePath();
                                if (!new File(path).exists()) {
                                    path = message.getThumbPath();
                                }
                            } else {
                                path = message.getThumbPath();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    Logger.info("====p ", "path: " + path);
                    bitmap = ImageFileUtils.loadScaledBitmap(path, 0);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
                return bitmap;
            }
        };

	    imgShare.setOnClickListener(this);
        adapter.setImageLoader(mImageLoader);
	    IntentFilter filter = new IntentFilter();
	    // These receivers are unregistered in onDestroy, so the two lifecycles stay paired.
	    filter.addAction("com.zalrebex.sociosnetwork.XMPP_MESSAGES_REPLACE");
	    registerReceiver(updateImageReceiver, filter);
	    registerReceiver(trasferIdReceiver, new IntentFilter("com.zalrebex.sociosnetwork.TRANSFER_ID_CREATED_RECEIVER"));
		// Sets the first bottom bar state, for the same message shown in the toolbar.
		chechFileState(message);
    }

    @SuppressLint("ResourceAsColor")
    private void setContactInfoInToolbar(ZangiMessage message) {
        if (message == null) {
            return;
        }
		TextView nameTv = (TextView) findViewById(R.id.tv_name_toolbar);
		TextView dateTv = (TextView) findViewById(R.id.tv_date_toolbar);
		imgShare = (ImageView) findViewById(R.id.img_share);

        String from = message.getFrom();
        String realName = null;
        ZangiContact contact = ContactSyncService.getInstance().getContactByJid(from);
        if (contact == null) {
            Profile profile = ProfileService.getInstance().findProfile(from);
            if (profile == null) {
                realName = "+" + from;
            } else {
                realName = profile.getDisplayName();
                if (realName.isEmpty()) {
                    realName = "+" + from;
                }
                realName = realName.trim();
            }
        } else {
            realName = contact.getName();
        }
        Long time = message.getTime();
        // Builds a new formatter on each call with the app's date pattern and the device's default
        // locale.
        String sdf = new SimpleDateFormat(AppFormats.INSTANCE.getDateFormat()).format(new Date(time));
	    dateTv.setText(sdf);
	    nameTv.setText(realName);
    }

    /**
     * Adds a 48dp bar at the bottom of the main layout with the forward icon on the right and this
     * screen as its delegate for clicks.
     */
    private void createBottomToolBar() {
		bottomBar = new BottomBar(ApplicationGalleryBrowser.this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.scaleDpToPx(48));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBar.setLayoutParams(params);
		bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
		bottomBar.setDelegate(this);
		((RelativeLayout) findViewById(R.id.gallery_main_layout)).addView(bottomBar);
	}

	private void registerNotificationCenter() {
        // Removes the pending item from the pager only when the deletion intent reports an image
        // or video was deleted and a delete was started here.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, data -> {
			if (((Intent)data).getBooleanExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", false)){
				if (messageForDelete != null) {
					removeDeletedMessageFromAdapter();
				}
			}
			return Unit.INSTANCE;
		});

		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.CREATE_TRANSFER_ID, data -> {
				createTransferId((Intent)data);
			return Unit.INSTANCE;
		});

		// Only a download of the message on screen switches the bottom bar to the delete-only
		// state.
		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.FILE_DOWNLOADED_INPROGRESS, data -> {
			if (data != null) {
				ZangiMessage message = (ZangiMessage) data;
				if (message.getMsgId().equals(adapter.getMessage(viewPager.getCurrentItem()).getMsgId())) {
					isDownloaded = false;
					chechFileState(message);
				}
			}
			return Unit.INSTANCE;
		});

		// Any completed download clears the in-progress state; the bar is then rebuilt from the
		// notified message if it is on screen, or from the current page's message otherwise.
		NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.FILE_DOWNLOAD_COMPLETE, data -> {
			if (data != null) {
				ZangiMessage message = (ZangiMessage) data;
				isDownloaded = true;
				if (message.getMsgId().equals(adapter.getMessage(viewPager.getCurrentItem()).getMsgId())) {
					chechFileState(message);
				} else {
					chechFileState(adapter.getMessage(viewPager.getCurrentItem()));
				}
			}
			return Unit.INSTANCE;
		});
	}

	/**
	 * A missing transfer id reads as 0, and only positive ids reach the adapter.
	 */
	private void createTransferId(Intent intent) {
		String msgId = intent.getStringExtra("msgId");
		int trId = intent.getIntExtra("trId", 0);
		if(trId > 0) {
			adapter.onFileTransferStarted(msgId, trId);
		}
	}

    /**
     * The holder is removed by message id and the message by equality from the adapter's list; the
     * screen closes once no holders are left, which makes onBackPressed set IS_LAST_MESSAGE.
     */
    private void removeDeletedMessageFromAdapter() {
		adapter.getHolders().remove(messageForDelete.getMsgId());
		adapter.getMessages().remove(messageForDelete);
		if (adapter.getHolders().size() == 0){
			onBackPressed();
		} else {
			adapter.notifyDataSetChanged();
		}
    }

    /**
     * The delete-for-me or everywhere choice is offered only for the user's own message, sent
     * within 48 hours, in a non-personal conversation; otherwise the item is removed at once and
     * deleted through the open conversation screen.
     */
    public void deleteSelectedMessage(ZangiMessage message){
        String from = PhoneUtils.getDefaultDisplayName();
        if (message.getFrom() != null && message.getFrom().equals(from) && canDeleteEverywhere(message) && !ChatScreenManager.INSTANCE.getCurrentConversation().isPersonal()) {
            showSuggestionDeleteMessage(message);
        } else {
	        removeDeletedMessageFromAdapter();
            deleteMessage(message);
        }
    }

    private boolean canDeleteEverywhere(ZangiMessage message) {
        return DateTimeUtils.isWithin48Hours(message.getTime());
    }

    /**
     * Cancel does nothing; confirming removes the item from the pager and passes a one-item list
     * to the messaging service for deletion.
     */
    private void deleteEverywhere(final ZangiMessage message) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(ApplicationGalleryBrowser.this);
        builder.setTitle(getApplicationContext().getResources().getString(R.string.delete_message_everywhere));
        builder.setMessage(getApplicationContext().getResources().getString(R.string.delete_every_where_message));
        builder.setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel).toUpperCase(), (dialog, which) -> {
        });
        builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.delete).toUpperCase(), (dialog, which) -> {
			removeDeletedMessageFromAdapter();
	        ArrayList<ZangiMessage> messages_id = new ArrayList<>();
	        messages_id.add(message);
	        NotificationHelper.getInstance().getMessagingService().deleteMessages(messages_id);
		});
        AlertDialog dialog = builder.create();
        dialog.show();
        // The width is set after show, once the dialog has a window.
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.setCurrentDialog(dialog);
    }

    private void showSuggestionDeleteMessage(final ZangiMessage message) {
        Object dialogData = new Object();
        // The selected label is matched against the localized strings, so labels from other
        // sources select nothing.
        DialogUtils.showCacheDialog(ApplicationGalleryBrowser.this,dialogData, AlertDialogHelper.AlertType.DELETE_MESSAGE, new AlertDialogHelper.Listener() {
            @Override
            public void onItemsSelected(List<String> selectedItems) {
            }

            @Override
            public void onItemSelected(String selectedItem) {
                if (getApplicationContext().getString(R.string.delete_for_me).equals(selectedItem)) {
	                removeDeletedMessageFromAdapter();
                    deleteMessage(message);
                    DialogUtils.dismissCurrentDialog();
                } else if (getApplicationContext().getString(R.string.delete_message_everywhere).equals(selectedItem)) {
                    DialogUtils.dismissCurrentDialog();
                    deleteEverywhere(message);
                }
            }

			@Override
			public void onItemIndexSelected(int index) {
            }
        });
    }

    /**
     * Deletion goes through the conversation screen; when that screen is not alive nothing is
     * deleted here.
     */
    private void deleteMessage(ZangiMessage message) {
	    if (ChatScreenManager.INSTANCE.getConversationScreenRef() != null && ChatScreenManager.INSTANCE.getConversationScreenRef().get() != null) {
		    ConversationFragment fragment = ChatScreenManager.INSTANCE.getConversationScreenRef().get();
		    fragment.deleteMessage(message);
	    }
    }

    /**
     * Shares only when the local file exists; otherwise nothing happens. From Android N a content
     * uri from the app's FileProvider with read permission is used, falling back to a file uri if
     * the provider throws.
     */
    public void shareFromPhotoBrowser(ZangiMessage message) {
        File file = new File(message.getFilePath());

        if (file.exists()) {
            final Intent intent = new Intent(Intent.ACTION_SEND);

            if (message.getMessageType() == MessageType.video) {
                intent.setType("video/*");
            } else if (message.getMessageType() == MessageType.image) {
                if (message.isGif()) {
                    // Gifs also carry the message's extra value under "id".
                    intent.setType("image/gif/*");
                    intent.putExtra("id", message.getExtra());
                } else {
                    intent.setType("image/*");
                }
            }
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseContext(), "com.zalrebex.sociosnetwork.provider", file));
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} catch (Exception e) {
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				}
			} else {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
            startActivity(Intent.createChooser(intent, "Share " + ("images") + " to.."));
        }
    }

    @Override
    public void onClick(View v) {
        // The share icon always shares the message on the current page.
        shareFromPhotoBrowser(adapter.getMessage(viewPager.getCurrentItem()));
    }

	public void forwardMessageFromPhotoBrowser(ZangiMessage message) {
		Intent intent = new Intent();
		intent.putExtra(AppConstants.forwardMessageObjectKey, message);
		intent.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
		// Opens the forward screen with the message and the forward title string id.
		getScreenService().openScreen(MessageForwardFragment.class, intent,  null, false);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Returns all ids recorded by delete clicks, plus IS_LAST_MESSAGE when no pager holders
		// remain.
		intent.putExtra("result", (ArrayList<String>) deletedMsgIds);
		if (adapter.getHolders().size() == 0){
			intent.putExtra("IS_LAST_MESSAGE", true);
		}
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	public void onTitleClick() {
		ZangiMessage message = adapter.getMessage(viewPager.getCurrentItem());
		if (message.isGif()) {
			GiphyResult result = adapter.createAnimationParams();
			if (result == null) {
				return;
			}
			SignalingMessageHandler.INSTANCE.saveGif(result);
		} else {
			ImageFileUtils.saveMessageFileToGallery(message);
		}
		chechFileState(message);
	}

	@Override
	public void onRightItemClick() {
		Logger.warning("GIPHY ", "ApplicationGalleryBrowser click ->  save gif");
		forwardMessageFromPhotoBrowser(adapter.getMessage(viewPager.getCurrentItem()));
	}



	@Override
	public void onLeftItemClick() {
		// Stops when the adapter gives no animation params, for gifs and other media alike.
		GiphyResult result = adapter.createAnimationParams();
		if (result == null) {
			return;
		}
		ZangiMessage message = adapter.getMessage(viewPager.getCurrentItem());
		// The id is recorded before the kind of delete is chosen, so it is returned even if no
		// deletion follows.
		deletedMsgIds.add(message.getMsgId());
		if (message.isGif() && result != null) {
			Logger.warning("GIPHY ", "ApplicationGalleryBrowser click ->  delete_gif");
			SignalingMessageHandler.INSTANCE.removeGif(result);
			chechFileState(message);
		} else if (ChatScreenManager.INSTANCE.getConversationScreenRef() != null) {
			messageForDelete = message;
			deleteSelectedMessage(message);
			ChatScreenManager.INSTANCE.setMessageDeleteFlag(true);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_tool_bar, menu);
        this.menu = menu;
	    // The menu group starts hidden when the share icon was hidden before the menu was built.
	    if (imgShare != null && imgShare.getVisibility() == View.GONE) {
		    menu.setGroupVisible(R.id.main_menu_group, false);
	    }
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.forward_button: {
				forwardMessageFromPhotoBrowser(adapter.getMessage(viewPager.getCurrentItem()));
				break;
			}
			case R.id.share_dutton: {
				shareFromPhotoBrowser(adapter.getMessage(viewPager.getCurrentItem()));
				break;
			}
			default:
				break;
		}
		// The superclass still gets every item, including those handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setIconsVisibility(boolean state) {
		if (bottomBar != null) {
			if (!state) {
				bottomBar.setRightImageResource(0);
			} else {
				bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
			}
		}
		if (imgShare != null) {
			if (!state) {
				imgShare.setVisibility(View.GONE);
			} else {
				imgShare.setVisibility(View.VISIBLE);
			}
		}
		if (menu != null) {
			menu.setGroupVisible(R.id.main_menu_group, state);
		}
	}

	@Override
	protected void onDestroy() {
		sInstance = null;
		super.onDestroy();
		NotificationCenter.INSTANCE.removeObserverFromAll(this);
		unregisterReceiver(updateImageReceiver);
		unregisterReceiver(trasferIdReceiver);
	}

}
