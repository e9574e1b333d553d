/*
 * Shows one incoming chat message at a time in a compact dialog and lets the user page through the
 * messages of the same chat, reply with text or emoji, call the sender, open the full chat, or
 * hold a button to record and send a voice message. onCreateView loads the message named in the
 * intent, its conversation and the chat's message list, then hands the newest message to
 * showMessage, which renders it by type and sets up the header, the arrows and any file-transfer
 * callback. A 10-second draftTimer closes the activity unless the user interacts first. Each
 * interaction cancels that timer through cancelDraftTimer and marks the shown message read.
 * Recording is driven by recordTouchListener, the swipe and scale animations and a countdown timer
 * that updates the elapsed time and the visualizer.
 */
package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.FileWorker.FileTransferManager;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NavigationManagerActivity;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.QuickChatSmileAdapter;
import com.zalrebex.zangi.calls.CallUtils;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModel;
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModelParametrs;
import com.zalrebex.zangi.core.api2.BadgeManager;
import com.zalrebex.zangi.core.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.CenteredImageSpan;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.SafeTimer;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.utils.UserProfileHelper;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.zangi.extended.circularprogressbar.ProgressAnimationListener;
import com.zalrebex.zangi.items.CountedText;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader;
import com.zalrebex.zangi.screens.utils.GroupAvatarLoader;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.screens.utils.MessageImageLoader;
import com.zalrebex.zangi.screens.utils.StickerAssetLoader;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveProgressListener;
import com.zalrebex.zangi.screens.widget.VisualizerView;
import com.zalrebex.zangi.utils.AppUtils;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.JsonUtils;
import com.zalrebex.zangi.utils.MessageTextHelper;
import com.zalrebex.zangi.utils.SmileyProvider;
import com.zalrebex.zangi.utils.UIUtils;
import com.zalrebex.zangi.voice.VoiceMessageController;
import com.zalrebex.zangi.navigation.VoiceMessageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

public class QuickChatFragment extends BaseCallScreenFragment {
    private static final String LOG_TAG = QuickChatFragment.class.getCanonicalName();

    private GridView smileGridView;
    private View smileGridContainer;
    private QuickChatSmileAdapter smileAdapter;
    /**
     * Keyed by message id. showMessage registers a callback here and hands it to the socket
     * service while a file message is being sent, and removes the entry once the message is no
     * longer sending.
     */
    private Map<String, TransferCallback> fileTransferCallbacks;
    private BroadcastReceiver downloadReceiver;
    private ObjectAnimator recordBlinkAnimator = null;
    /**
     * Ticks every 50 ms while recording to refresh the elapsed-time text and the visualizer, and
     * is null otherwise.
     */
    private CountDownTimer recordCountDownTimer = null;
    /**
     * Set when the mic button is dragged past swipeThreshold, which makes the release discard the
     * recording instead of sending it. startSwipe clears it at the start of each gesture.
     */
    private boolean isRecordingCancelled = false;
    private BroadcastReceiver voiceUpdateReceiver;
    public long recordStartTime;
    /**
     * Position of the shown message in messageList. It starts at the last entry and decides
     * whether prevButton and nextButton are visible.
     */
    private int currentMessageIndex;
    /**
     * Set by markMessageRead and cleared by openChatFromNotification. onDetach reactivates the
     * registration manager only while it is true.
     */
    boolean markedAsRead = false;
    /**
     * Scale of the mic button before animateScaleUp, restored by animateBounceBack.
     */
    private float startScaleX;
    private boolean isSwiping;
    /**
     * Resting horizontal translation of the mic button. Swipes may only move the button left of
     * it, and animateSwipeBack returns the button to it.
     */
    private float startTranslationX;
    /**
     * Half the measured width of the mic button, used to turn a touch x into a translation.
     */
    private float centerX;
    /**
     * Swipe distance in pixels (150 dp) that cancels a recording.
     */
    private float swipeThreshold;
    private boolean hasSwiped;
    private TextView recordTimerText;
    /**
     * Auto-close timer. It is non-null only until the first user interaction, and showMessage
     * relies on that to tell whether the user has interacted.
     */
    private SafeTimer draftTimer;
    private ImageView prevButton;
    private ImageView nextButton;
    LinearLayout voiceRecordingLayout;
    EditText messageInput;
    private RelativeLayout incomingMessageLayout;
    private ImageView voicePlayButton;
    ImageView sendVoiceButton;
    public View filePlaceHolder;
    private View bottomRecordContainer;
    private AudioWaveView audioWaveView;
    ZangiMessage currentMessage;
    Conversation conversation;
    private ContactAvatarLoader contactAvatarLoader = null;
    private GroupAvatarLoader groupAvatarLoader = null;
    private TextView incomingVoiceDuration;
    private TextView messageDate;
    ImageView sendButton;
    private ImageView recordMicIcon;
    private ImageView callButtonFromDialog;
    private LinearLayout editTextLayout;
    /**
     * Messages of the current chat. onCreateView replaces the list and addMessage rebuilds it, and
     * currentMessageIndex indexes into it.
     */
    private List<ZangiMessage> messageList = new ArrayList<>();
    /**
     * Every message id seen for this chat. Being a set, it keeps an id that addMessage receives
     * twice only once when the list is rebuilt.
     */
    private Set<String> messageIds = new HashSet<>();

    private VisualizerView visualizerView;
    private RelativeLayout visualizerViewBackground;

    private TextView textMessage;
    private ImageView fileMessageImage;
    private ImageView mapImage;
    private RelativeLayout fileMessageLayout;

    private ImageLoader imageLoader;
    private StickerAssetLoader stickerAssetLoader;
    private MessageImageLoader messageImageLoader;

    private ImageView fileMessageSticker;
    private ImageView playButtonQuickMessage;

    public LinearLayout outgoingMessageLayout;

    private RelativeLayout quickChatGroupLayout;
    private TextView groupNameText;
    private TextView groupContactNameText;
    private TextView contactNameText;
    private ImageView contactAvatar;

    private View rootView;
    /**
     * True from an ACTION_DOWN that may start a recording until the matching ACTION_UP, so the
     * release handling runs once per press.
     */
    boolean isRecordingTouch;

    private TextWatcher textWatcher = new TypingTextWatcher(this);

    /**
     * Bound to the main looper, so runnables posted through it, such as the blink animation in
     * startRecording, run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            super.handleMessage(msg);
        }
    };

    //region File progress
    
    public CircularProgressBar musicProgressBar;
    public SeekBar filePlayerSeekBar;
    public ImageView playMusicButton;
    public ImageView outgoingFileStatusImage;
    public TextView fileExtension;
    public TextView docFileName;
    public TextView audioFileName;
    public ImageView reloadMusicButton;
    private ImageView cancelMusicButton;

    //endregion

    private Bitmap loadMessageThumbnail() {
        // Prefers attachment bytes the socket service holds for this message id, decoding and
        // preparing them. Without them it falls back to the thumbnail stored with the message, and
        // callers treat null as no image.
        byte[] thumb = ZangiEngine.getInstance().getSocketService().getAttachmentData(currentMessage.getMsgId());
        if (thumb == null) {
            return currentMessage.getThumbnail(MainApplication.Companion.getMainContext());
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        return ImageFileUtils.prepareThumbnail(bitmap);
    }

    /**
     * Puts the file row back in its not-downloaded state after a cancel: progress and cancel are
     * hidden and the reload button is shown.
     */
    private void resetFileProgress() {
        musicProgressBar.setVisibility(View.GONE);
        reloadMusicButton.setVisibility(View.VISIBLE);
        musicProgressBar.stopAnimation();
        cancelMusicButton.setVisibility(View.GONE);
        playMusicButton.setVisibility(View.GONE);
    }

    /**
     * Acts only on file messages, and adds the end listener only when the bar has none, so
     * repeated calls do not stack listeners. The bar jumps to 100, and when its animation ends the
     * listener removes itself, hides the bar and the cancel button, and shows play only for audio
     * files.
     */
    private void bindFileProgress(final ZangiMessage message) {
        if (message.getMessageType() == MessageType.file) {
            reloadMusicButton.setVisibility(View.GONE);
            if (musicProgressBar.getListeners().size() == 0) {
                musicProgressBar.setProgress(100);
                musicProgressBar.addListener(new ProgressAnimationListener() {
                    @Override
                    public void onAnimationEnd(float progress) {
                        super.onAnimationEnd(progress);
                        musicProgressBar.removeListener(this);
                        musicProgressBar.setVisibility(View.GONE);
                        cancelMusicButton.setVisibility(View.GONE);
                        if (message.getMessageType() == MessageType.file) {
                            FileExtensionType type = ImageFileUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
                            if (type.equals(FileExtensionType.AUDIO)) {
                                if (playMusicButton != null) playMusicButton.setVisibility(View.VISIBLE);
                            }
                            return;
                        }
                        if (playMusicButton != null) playMusicButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    private void bindFileMessage(final ZangiMessage message) {
        // Returns early when the fragment is detached, since the views and activity used below
        // would not be usable.
        if (!isAdded()) return;
        FileExtensionType type = ImageFileUtils.getFileExtensionType(message.getZangiFileInfo().getFileType());
        switch (type) {
            case AUDIO: {
                // Any result other than -1 from checkPlaybackState resets the seek bar to the
                // start.
                int currentId = getCallSessionManager().checkPlaybackState(message.getMsgId());
                if (currentId != -1) {
                    filePlayerSeekBar.setProgress(0);
                }

                if (message.getZangiFileInfo() != null) {
                    docFileName.setText(message.getZangiFileInfo().getFileName());
                }

                fileExtension.setVisibility(View.GONE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.VISIBLE);
                break;
            }
            // For unsupported or unknown types the message text stands in for the file name, and
            // the extension label is shown instead of a play button.
            case UNSUPPORTED_DOCUMENT:
            case UNKNOWN: {
                if (message.getMsg() != null) {
                    docFileName.setText(message.getMsg());
                }

                fileExtension.setVisibility(View.VISIBLE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.GONE);
                break;
            }
            default: {
                if (message.getZangiFileInfo() != null) {
                    docFileName.setText(message.getZangiFileInfo().getFileName());
                }

                fileExtension.setVisibility(View.GONE);
                filePlayerSeekBar.setVisibility(View.GONE);
                playMusicButton.setVisibility(View.GONE);
                break;
            }
        }

        // Shows the file size formatted by ImageFileUtils from the message's byte count.
        audioFileName.setText(ImageFileUtils.formatFileSize(message.getFileSize(), false));
        outgoingFileStatusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the path from the incoming directory alias and the bare file name. The
                // play handler below also appends "." and the file type.
                String path = StoragePaths.INSTANCE.getIncomingDirAlias() + message.getZangiFileInfo().getFileName();
                ImageFileUtils.openFile(path, message.getZangiFileInfo().getFileType(), getActivity());
            }
        });

        outgoingMessageLayout.setOnClickListener(fullScreenClickListener);

        // A failed transfer dims play and open. Otherwise play is enabled only while the recorder
        // is READY, so playback cannot start during a recording.
        if (message.isMessageTransferStatusFaild()) {
            setViewEnabled(playMusicButton, false);
            setViewEnabled(outgoingFileStatusImage, false);
        } else {
            setViewEnabled(outgoingFileStatusImage, true);
            reloadMusicButton.setVisibility(View.GONE);
            setViewEnabled(playMusicButton, getCallSessionManager().getRecordState().equals(VoiceMessageManager.VoiceState.READY));

            // The pause icon appears only when this exact message is the one the controller is
            // currently playing.
            if (getCallSessionManager().getCurrentId().equals(message.getMsgId()) && getCallSessionManager().getPlayState().equals(VoiceMessageManager.VoiceState.IN_PLAY)) {
                playMusicButton.setImageResource(R.drawable.music_pause);
            } else {
                playMusicButton.setImageResource(R.drawable.music_play);
            }
        }

        if (playMusicButton != null) {
            playMusicButton.setOnClickListener(view -> {
                try {
                    String path = StoragePaths.INSTANCE.getIncomingDirAlias() + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
                    // play toggles playback for this id, and isPaused afterwards decides whether
                    // the seek bar or the file name is shown.
                    getCallSessionManager().play(path, message.getMsgId(), filePlayerSeekBar);
                    if (!getCallSessionManager().isPaused()) {
                        playMusicButton.setImageResource(R.drawable.music_pause);
                        docFileName.setVisibility(View.GONE);
                        filePlayerSeekBar.setVisibility(View.VISIBLE);
                    } else {
                        playMusicButton.setImageResource(R.drawable.music_play);
                        docFileName.setVisibility(View.VISIBLE);
                        filePlayerSeekBar.setVisibility(View.GONE);
                    }
                } catch (IOException e) {
                    Logger.error(LOG_TAG, e.toString());
                }
            });
        }

        cancelMusicButton.setOnClickListener(view -> {
            // Acts only when cancelTransfer reports success. The shown message is then marked
            // transferFailed and saved, so it reappears with the reload button.
            if (FileTransferManager.INSTANCE.cancelTransfer(currentMessage)) {
                currentMessage.setTransferStatus(MessageTransferStatus.transferFailed);
                NotificationHelper.getInstance().getMessageStorage().updateMessage(currentMessage);
                resetFileProgress();
            }
        });

        filePlayerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the user releases the thumb, using the message's stored file
                // path and the bar position.
                getCallSessionManager().seekPlay(message.getFilePath(), message.getMsgId(), seekBar, seekBar.getProgress());
            }
        });

        // The status icon depends on the extension type computed at the top.
        UIUtils.setFileTypeIcon(MainApplication.Companion.getMainContext(), outgoingFileStatusImage, type);
    }

    /**
     * value is a percentage from the transfer callback. Anything at or below 5 is drawn as 5 so
     * the ring stays visible, so 2 becomes 5 and 40 stays 40.
     */
    private void updateUploadProgress(final ZangiMessage message, long value) {
        if (message.getMessageType() == MessageType.file) {
            musicProgressBar.setVisibility(View.VISIBLE);
            reloadMusicButton.setVisibility(View.GONE);
            cancelMusicButton.setVisibility(View.VISIBLE);
            playMusicButton.setVisibility(View.GONE);

            if (value > 5) {
                musicProgressBar.setProgress(value);
            } else {
                musicProgressBar.setProgress(5);
            }
        }
    }

    //region Setting current message
    private void showMessage(ZangiMessage message) {
        ZangiContact contact;

        // Stops any running playback before the view switches to another message.
        if (getCallSessionManager().getPlayState().equals(VoiceMessageManager.VoiceState.IN_PLAY)) {
            getCallSessionManager().stopPlayback();
        }

        // Once the draft timer has been cancelled, meaning the user has interacted, only messages
        // from the same chat as the current one are rendered. Any other message is dropped
        // without a trace.
        if ((draftTimer == null) && (!message.getChat().equals(currentMessage.getChat()))) {
            return;
        }

        // While the auto-close timer is still running, every new message restarts it, giving the
        // user a full 10 seconds from the latest arrival.
        if (draftTimer != null) {
            cancelDraftTimer();
            draftTimer = new SafeTimer("QUICK CHAT FRAGMENT");
            draftTimer.schedule(createSendTimeoutTask(), 10000L);
        }

        // Assigned before the type switch because the voice branch, the click listeners and
        // markMessageRead all read currentMessage.
        currentMessage = message;

        // Every content view is hidden first, and each case below shows only what its type needs.
        textMessage.setVisibility(View.GONE);
        fileMessageLayout.setVisibility(View.GONE);
        playButtonQuickMessage.setVisibility(View.GONE);
        mapImage.setVisibility(View.GONE);
        fileMessageSticker.setVisibility(View.GONE);
        incomingMessageLayout.setVisibility(View.GONE);
        filePlaceHolder.setVisibility(View.GONE);

        Bitmap thumb;

        switch (message.getMessageType()) {
            case video:
            case thumb_video:
                fileMessageLayout.setVisibility(View.VISIBLE);
                playButtonQuickMessage.setVisibility(View.VISIBLE);
                // Video and image share the thumbnail path. Video additionally shows the play
                // overlay.
                thumb = loadMessageThumbnail();
                if (thumb != null) {
                    fileMessageImage.setImageBitmap(ImageFileUtils.prepareThumbnail(thumb));
                }
                break;
            case image:
            case thumb_image:
                fileMessageLayout.setVisibility(View.VISIBLE);
                thumb = loadMessageThumbnail();
                if (thumb != null) {
                    fileMessageImage.setImageBitmap(ImageFileUtils.prepareThumbnail(thumb));
                }
                break;
            case location:
                mapImage.setVisibility(View.VISIBLE);
                // The map preview is read from the temp directory as <msgId>.png, with the map
                // drawable as placeholder.
                imageLoader.loadImage(StoragePaths.INSTANCE.getTempDir() + message.getMsgId() + ".png", mapImage, R.drawable.map);
                break;
            case sticker:
                fileMessageSticker.setVisibility(View.VISIBLE);
                // An id that cannot be parsed stays 0. Ids from 2000 up go through
                // messageImageLoader, ids from 1000 to 1999 come from assets with the asset's
                // height, and 0 looks msgInfo up in the sticker id map. For example, 1500 loads
                // from assets, and ids from 1 to 999 load nothing.
                int stickerId = 0;
                try {
                    stickerId = Integer.valueOf(getServiceManager().getStickerDownload(message.getMsgInfo()).getStickerId());
                } catch (Exception e) {
                }
                if (stickerId >= 2000) {
                    messageImageLoader.loadImage(message, fileMessageSticker, R.drawable.sticker_loading);
                } else if (stickerId >= 1000) {
                    fileMessageSticker.getLayoutParams().height = stickerAssetLoader.getAssetHeight(message.getMsgInfo());
                    stickerAssetLoader.loadImage(message.getMsgInfo(), fileMessageSticker, 0);
                } else if (stickerId == 0) {
                    String msgInfo = message.getMsgInfo();
                    if (stickerAssetLoader.getStickerIdMap().containsKey(msgInfo)) {
                        msgInfo = stickerAssetLoader.getStickerIdMap().get(msgInfo);
                        fileMessageSticker.getLayoutParams().height = stickerAssetLoader.getAssetHeight(msgInfo);
                        stickerAssetLoader.loadImage(msgInfo, fileMessageSticker, 0);
                    }
                }
                break;
            case text:
                textMessage.setVisibility(View.VISIBLE);
                CharSequence messageText;
                String mes = message.getMsg();
                // Emoji codes become HTML image tags that SmileGetterItem resolves to drawables. A
                // null parse result shows empty text.
                String messageParced = SmileGetterItem.Companion.parseEmojis(mes);
                if (messageParced == null) {
                    messageText = StringUtils.emptyText();
                } else {
                    messageText = Html.fromHtml(messageParced, new SmileGetterItem(MainApplication.Companion.getMainContext().getResources(), false), null);
                }
                textMessage.setText(messageText);
                break;
            case voice:
                fileMessageLayout.setVisibility(View.GONE);
                incomingMessageLayout.setVisibility(View.VISIBLE);

                // The icon follows the controller's global play state, not whether this particular
                // message is playing.
                if (getCallSessionManager().getPlayState().equals(VoiceMessageManager.VoiceState.IN_PLAY)) {
                    voicePlayButton.setImageResource(R.drawable.voice_pause);
                } else {
                    voicePlayButton.setImageResource(R.drawable.voice_play);
                }

                setViewEnabled(voicePlayButton, getCallSessionManager().getRecordState().equals(VoiceMessageManager.VoiceState.READY));

                // A failed transfer enables the button with the resend icon. A finished transfer
                // whose status is still pending disables it. Otherwise the button is enabled only
                // while the recorder is READY.
                if (currentMessage.isMessageTransferStatusFaild()) {
                    setViewEnabled(voicePlayButton, true);
                    voicePlayButton.setImageResource(R.drawable.vois_msg_resend);
                } else if (currentMessage.getTransferStatus() == MessageTransferStatus.transferDone
                        && currentMessage.getStatus() == MessageStatus.pending) {
                    setViewEnabled(voicePlayButton, false);
                } else {
                    setViewEnabled(voicePlayButton, getCallSessionManager().getRecordState().equals(VoiceMessageManager.VoiceState.READY));
                }

                // Duration is parsed from the message text, and the date is shown only when a
                // non-zero time is stored.
                UIUtils.setVoiceDuration(message.getMsg(), incomingVoiceDuration);
                if (currentMessage != null && currentMessage.getTime() != 0) {
                    long messageTime = currentMessage.getTime();
                    messageDate.setText(DateTimeUtils.formatMessageTime(messageTime, MainApplication.Companion.getMainContext()));
                }

                voicePlayButton.setOnClickListener(voicePlayClickListener);
                incomingMessageLayout.setOnClickListener(fullScreenClickListener);

                // Draws the stored waveform and wires seeking on it.
                if (currentMessage != null) {
                    setupVoiceWave(currentMessage, audioWaveView, voicePlayButton);
                }
                break;
            case file:
                fileMessageLayout.setVisibility(View.GONE);
                incomingMessageLayout.setVisibility(View.GONE);
                // File messages use the shared placeholder row filled by bindFileMessage.
                filePlaceHolder.setVisibility(View.VISIBLE);
                bindFileMessage(message);
                break;
            case join:
            case kick:
                // When the current user is no longer a member of the group, the reply input and
                // emoji grid are hidden. With no break, join and kick then fall into the leave
                // branch to display the event text.
                if (!NotificationHelper.getInstance().getStorage().getConversationByJid(message.getChat()).getZangiGroup().containsMember(getIdentityUsername())) {
                    smileGridView.setVisibility(View.GONE);
                    editTextLayout.setVisibility(View.GONE);
                }
            case leave:
            case changename:
            case change_avatar:
                textMessage.setVisibility(View.VISIBLE);
                MessageTextHelper.setMessageText(getContext(), textMessage, message);
                break;
            case group_create:
            case group_delete:
                // When no event text can be built, the sender id is used, or an empty string. The
                // result is written back into the message with setMsg.
                String messageTxt = MessageTextHelper.getMessageText(getContext(), message);
                if (messageTxt == null || messageTxt.isEmpty()) {
                    messageTxt = message.getFrom() != null && !message.getFrom().isEmpty()
                            ? message.getFrom() : "";
                }
                message.setMsg(messageTxt);
                textMessage.setVisibility(View.VISIBLE);
                textMessage.setText(messageTxt);
                break;
            default:
                String msgtxt = message.getMsg();
                if (msgtxt != null) {
                    textMessage.setVisibility(View.VISIBLE);
                    textMessage.setText(msgtxt);
                }
                break;
        }
        // Sender number taken from the jid, used for the contact lookup and the avatar.
        String jid = PhoneUtils.getNumberFromJid(message.getFrom());
        contact = getContactManager().getContactByJid(jid);

        // The arrows follow the index. With 3 messages at index 2, prev is visible and next is
        // INVISIBLE, which keeps their layout space.
        if (currentMessageIndex > 0) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.INVISIBLE);
        }

        if (currentMessageIndex < (messageList.size() - 1)) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }

        // Without a conversation, the header and the transfer callback setup below are skipped.
        Conversation conversation = this.conversation;
        if (conversation == null) return;
        // Group chats show the group name and avatar plus the sender's resolved name, and hide the
        // call button.
        if (conversation.isGroup()) {
            quickChatGroupLayout.setVisibility(View.VISIBLE);
            contactNameText.setVisibility(View.GONE);

            String groupName = conversation.getZangiGroup().getFiledName();

            groupAvatarLoader.loadImage(conversation.getZangiGroup().getFiledUid(), contactAvatar, R.drawable.group_chat_default_avatar);
            callButtonFromDialog.setVisibility(View.INVISIBLE);
            groupNameText.setText(groupName);
            String senderName = MessageTextHelper.resolveContactName(message.getFrom(), message.getEmail());
            groupContactNameText.setText(senderName);
        } else {
            String name;
            // For an unknown sender, the number is formatted with the default country code and the
            // profile display name is used.
            if (contact == null) {
                String phone = PhoneUtils.formatNumber(jid, PhoneUtils.getDefaultCountryCode(), false);
                name = ProfileService.getDisplayName(NotificationHelper.getInstance().getTransportService().getProfile(phone), phone);
            } else {
                name = contact.getName();
            }

            contactAvatarLoader.loadImage(jid, contactAvatar, R.drawable.ic_default_contact_avatar);
            quickChatGroupLayout.setVisibility(View.GONE);
            contactNameText.setVisibility(View.VISIBLE);
            contactNameText.setText(name);
        }

        // A file message still being sent with a transfer id above 0 gets a callback attached to
        // the socket service so progress reaches this screen. Any other file message drops a stale
        // callback.
        if (message.isFileMessage()) {
            if (message.getFileTransferId() > 0 && message.isInSendingProcess()) {
                registerTransferCallback(message.getMsgId(), new TransferCallback() {
                    @Override
                    public void onStart(int transferId) {
                    }

                    @Override
                    public void onStop() {
                    }

                    @Override
                    public void onProgress(int transferId, long currentBytes) {
                        // Percent is currentBytes * 100 / fileSize, so 250000 of 1000000 bytes
                        // gives 25. When the size is 0, the raw byte count is passed instead. The
                        // UI update runs on the navigation manager's UI thread.
                        if (getNavigationManager() != null) {
                            getNavigationManager().runOnUiThread(() ->
                                    updateUploadProgress(message, message.getFileSize() > 0 ? currentBytes * 100 / message.getFileSize() : currentBytes)
                            );
                        }
                    }

                    @Override
                    public void onComplete(int transferId, String errorText) {
                        if (getNavigationManager() != null) {
                            getNavigationManager().runOnUiThread(() -> {
                                bindFileProgress(message);

                                // Acts only when the shown message owns this transfer. Every list
                                // entry with that transfer id is marked delivered, and the last
                                // one found is shown again.
                                if (currentMessage.getFileTransferId() == transferId) {
                                    ZangiMessage msg = null;
                                    for (int i = 0; i < messageList.size(); i++) {
                                        if (messageList.get(i).getFileTransferId() == transferId) {
                                            msg = messageList.get(i);
                                            msg.setStatus(MessageStatus.delivery);
                                        }
                                    }
                                    if (msg != null) {
                                        showMessage(msg);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel(int transferId) {
                        // A cancelled transfer returns the row to the reload state.
                        if (getNavigationManager() != null) {
                            getNavigationManager().runOnUiThread(() ->{
                                resetFileProgress();
                            });
                        }
                    }
                });
                ZangiEngine.getInstance().getSocketService().attachMessage(message, getPendingTransfer(message.getMsgId()));
            } else {
                removePendingTransfer(message.getMsgId());
            }
        }
        // Forces a redraw after the visibility changes above.
        rootView.invalidate();
    }
    //endregion

    //region Events
    private View.OnClickListener closeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Deletes the file at the controller's current path, marks the message read and closes
            // the host activity.
            stopCurrentPlayback();
            markMessageRead();
            finishActivity();
        }
    };

    private View.OnClickListener fullScreenClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // These window flags let the chat that opens next appear over the lock screen and turn
            // the screen on.
            Activity a = getActivity();
            if (a != null) {
                Window window = a.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }

            String jid = null;

            // For this one fixed sender the raw from value is used as the jid. Every other sender
            // has its number extracted.
            if (currentMessage.getFrom().equalsIgnoreCase("15550100100")) {
                jid = currentMessage.getFrom();
            } else {
                jid = PhoneUtils.getNumberFromJid(currentMessage.getFrom());
            }

            ZangiContact contact = getContactManager().findContactByNumber(jid);
            MsgNotification msgNotification = new MsgNotification();

            msgNotification.setJid(currentMessage.getChat());

            // Unsent input is saved as the draft, so the full chat screen can pick it up.
            Editable text = messageInput.getText();
            String textString = text.toString();
            // The full chat opens only when the conversation is known. The display name is the
            // group name, the contact name, or the bare number.
            if (conversation != null) {
                if (!TextUtils.isEmpty(textString)) {
                    ChatScreenManager.INSTANCE.setDraftText(textString);
                }
                if (conversation.isGroup()) {
                    msgNotification.setDisplayName(conversation.getZangiGroup().getFiledName());
                    msgNotification.setDisplayNumber(jid);
                    openChatFromNotification(msgNotification);
                } else {
                    if (contact != null) {
                        msgNotification.setDisplayName(contact.getName());
                        msgNotification.setDisplayNumber(jid);
                    } else {
                        msgNotification.setDisplayName(jid);
                        msgNotification.setDisplayNumber(jid);
                    }
                    openChatFromNotification(msgNotification);
                }
            }
        }
    };

    private View.OnClickListener sendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Guards against the input not being bound.
            if (messageInput == null || messageInput.getText() == null) {
                return;
            }

            // Leading and trailing spaces are trimmed, so whitespace-only input sends nothing and
            // leaves the dialog open.
            String message = messageInput.getText().toString().trim();

            if (message.length() > 0) {
                // Asks presence to reconnect before queuing the message when it is offline.
                // Sending then proceeds without waiting.
                if (!ZangiEngine.getInstance().getPresenceService().isConnected()) {
                    ZangiEngine.getInstance().getPresenceService().reconnect();
                }
                getInviteManager().createTextMessage(currentMessage.getChat(), message, UserProfileHelper.INSTANCE.getDisplayNickName(), currentMessage.isGroup(), null, null, false);
                markMessageRead();
                finishActivity();
            }
        }
    };

    private View.OnClickListener voicePlayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Playing counts as interaction, so auto-close stops and the message is marked read.
            cancelDraftTimer();
            markMessageRead();

            // Incoming voice files are stored as <msgId>.m4a in the incoming directory.
            File file = new File(StoragePaths.INSTANCE.getIncomingDirAlias() + currentMessage.getMsgId() + ".m4a");

            // Points the controller's duration display at this screen's voice duration label.
            getCallSessionManager().setDurationView(incomingVoiceDuration, false);
            try {
                getCallSessionManager().play(file.getAbsolutePath(), currentMessage.getMsgId(), audioWaveView);
            } catch (IOException ex) {
                Logger.error(LOG_TAG, ex.getMessage());
            }
        }
    };

    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getCallSessionManager().stopPlayback();
            cancelDraftTimer();
            markMessageRead();
            // The index never goes below 0. markMessageRead runs before the switch for the message
            // being left and after it for the one now shown.
            if (currentMessageIndex != 0) {
                currentMessageIndex--;
            }
            showMessage(messageList.get(currentMessageIndex));
            markMessageRead();
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getCallSessionManager().stopPlayback();
            cancelDraftTimer();
            markMessageRead();
            // showMessage hides nextButton at the last index, which keeps this increment inside
            // the list.
            currentMessageIndex++;
            showMessage(messageList.get(currentMessageIndex));
            markMessageRead();
        }
    };

    private View.OnLongClickListener inputLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Touching the input counts as interaction. An open voice layout is closed and the mic
            // icon restored.
            cancelDraftTimer();
            markMessageRead();

            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }

            // Returns false so the normal long-press text handling still runs.
            return false;
        }
    };

    private View.OnClickListener inputClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            cancelDraftTimer();
            markMessageRead();

            if (voiceRecordingLayout.getVisibility() == View.VISIBLE) {
                voiceRecordingLayout.setVisibility(View.GONE);
                sendVoiceButton.setImageResource(R.drawable.mic_icon);
            }
        }
    };

    private View.OnClickListener callClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            markMessageRead();
            // The number is the sender's phone with a "+" prefix.
            String number = "+" + PhoneUtils.getPhoneNumber(currentMessage.getFrom());

            boolean isOk = CallUtils.startCall(getActivity(), number, currentMessage.getEmail());

            // The auto-close timer is cancelled only when the call could not be started. The
            // dialog closes in both cases.
            if (!isOk) {
                cancelDraftTimer();
            }
            finishActivity();
        }
    };

    private AdapterView.OnItemClickListener smileItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            cancelDraftTimer();
            markMessageRead();

            EditText editText = messageInput;
            // Each CountedText carries the emoji code as text and its drawable resource id as
            // count.
            CountedText smile = (CountedText) smileAdapter.getItem(position);

            SpannableString spannableString = new SpannableString(smile.getText());

            Drawable drawable = getResources().getDrawable(smile.getCount());

            // The drawable is shrunk to two thirds, dividing first: a 72 px image becomes 48, and
            // 100 px becomes 66.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 3 * 2, drawable.getIntrinsicHeight() / 3 * 2);

            CenteredImageSpan imageSpan = new CenteredImageSpan(drawable, smile.getText());
            // The span covers the whole code, so the input shows the image while the text keeps
            // the code for sending.
            spannableString.setSpan(imageSpan, 0, smile.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int selectionStart = editText.getSelectionStart();
            int selectionEnd = editText.getSelectionEnd();
            // With no cursor the emoji is appended. Otherwise it replaces the selection, and
            // min/max handle a selection made backwards.
            if (selectionStart < 0) {
                editText.append(spannableString);
            } else {
                editText.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), spannableString, 0, spannableString.length());
            }
        }
    };
    //endregion

    //region Fragment overrides
    public QuickChatFragment() {
        // Registers this screen's id and uses the log tag as the pending number before any view
        // exists.
        super();
        long initialTime = System.currentTimeMillis();
        isRecordingTouch = false;
        fileTransferCallbacks = new HashMap<>();
        setPendingNumber(LOG_TAG);
        setCurrentScreen(ScreenId.ZNAGI_MESSAGE_DIALOG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.zangi_message_dialog, container, false);
        // Binds the file placeholder views first, since the lookups below and bindFileMessage use
        // them.
        bindViews(rootView);

        // Id of the message to open, passed in the activity intent.
        String smsId = getActivity().getIntent().getStringExtra("com.zalrebex.sociosnetwork.QUICK_SMS_VALUE");
        quickChatGroupLayout = rootView.findViewById(R.id.quick_chat_group_layout);
        groupNameText = rootView.findViewById(R.id.group_name_text);
        groupContactNameText = rootView.findViewById(R.id.group_contact_name_text);
        contactNameText = rootView.findViewById(R.id.contact_name_text);
        UIUtils.setRtlTextDirection(contactNameText);
        contactAvatar = rootView.findViewById(R.id.contact_avatar);
        ImageView closeDialogButton = (ImageView) rootView.findViewById(R.id.close_dialog);
        messageInput = (EditText) rootView.findViewById(R.id.message_input);
        recordTimerText = rootView.findViewById(R.id.record_timer_text);
        sendButton = (ImageView) rootView.findViewById(R.id.send_button);
        callButtonFromDialog = (ImageView) rootView.findViewById(R.id.call_button_from_dialog);
        prevButton = (ImageView) rootView.findViewById(R.id.prev_button_id);
        nextButton = (ImageView) rootView.findViewById(R.id.next_button_id);
        smileGridView = (GridView) rootView.findViewById(R.id.grid_view);
        editTextLayout = (LinearLayout) rootView.findViewById(R.id.edit_text);
        audioWaveView = rootView.findViewById(R.id.player_seek_bar);
        voiceRecordingLayout = (LinearLayout) rootView.findViewById(R.id.voice_recording_layout);
        textMessage = (TextView) rootView.findViewById(R.id.text_message);
        mapImage = (ImageView) rootView.findViewById(R.id.message_map_image);
        fileMessageLayout = (RelativeLayout) rootView.findViewById(R.id.file_message_layout);
        fileMessageImage = (ImageView) rootView.findViewById(R.id.file_message_image);
        incomingMessageLayout = (RelativeLayout) rootView.findViewById(R.id.incoming_message_layout);
        voicePlayButton = (ImageView) rootView.findViewById(R.id.voice_play_button);
        sendVoiceButton = (ImageView) rootView.findViewById(R.id.send_voice_button);
        incomingVoiceDuration = (TextView) rootView.findViewById(R.id.incoming_voice_duration);
        messageDate = (TextView) rootView.findViewById(R.id.message_date);
        playButtonQuickMessage = (ImageView) rootView.findViewById(R.id.play_button_quick_message);
        fileMessageSticker = (ImageView) rootView.findViewById(R.id.file_message_sticker);
        bottomRecordContainer = rootView.findViewById(R.id.bottom_record_container);
        // Same view as smileGridView. It is kept separately so setRecordingMode can fade the grid.
        smileGridContainer = rootView.findViewById(R.id.grid_view);


        ImageView fullScreenDialogButton = rootView.findViewById(R.id.full_screen_dialog);
        fullScreenDialogButton.setOnClickListener(fullScreenClickListener);
        closeDialogButton.setOnClickListener(closeClickListener);
        sendButton.setOnClickListener(sendClickListener);
        sendVoiceButton.setOnTouchListener(recordTouchListener);
        recordMicIcon = rootView.findViewById(R.id.record_mic_icon);

        messageInput.setOnClickListener(inputClickListener);
        callButtonFromDialog.setOnClickListener(callClickListener);

        fileMessageLayout.setOnClickListener(fullScreenClickListener);
        mapImage.setOnClickListener(fullScreenClickListener);
        textMessage.setOnClickListener(fullScreenClickListener);
        fileMessageSticker.setOnClickListener(fullScreenClickListener);

           prevButton.setOnClickListener(prevClickListener);
           nextButton.setOnClickListener(nextClickListener);
           messageInput.setOnLongClickListener(inputLongClickListener);
        messageInput.addTextChangedListener(textWatcher);

        // A static flag on CallingFragmentActivity decides whether the call button is offered.
        boolean chatScreenButtonsState = CallingFragmentActivity.chatScreenButtonsState;
           if (chatScreenButtonsState) {
            callButtonFromDialog.setVisibility(View.GONE);
           } else {
            callButtonFromDialog.setVisibility(View.VISIBLE);
           }

        smileAdapter = new QuickChatSmileAdapter(getActivity(), new SmileyProvider());
        smileGridView.setAdapter(smileAdapter);

        smileGridView.setOnItemClickListener(smileItemClickListener);

        // Images decoded for this screen are downsampled to fit ImageFileUtils.IMAGE_MAX_SIZE. If
        // the bounds cannot be read, the image decodes at full size with default options.
        imageLoader = new ImageLoader(getActivity(), 30) {

            @Override
            protected Bitmap processBitmap(Object data) {
                String path = (String) data;
                Uri uri = Uri.fromFile(new File(path));
                BitmapFactory.Options options;
                try {
                    options = ImageFileUtils.getBitmapOptions(QuickChatFragment.this.getContext(), uri);
                    options.inSampleSize = ImageFileUtils.calculateInSampleSize(options.outWidth, options.outHeight, ImageFileUtils.IMAGE_MAX_SIZE, ImageFileUtils.IMAGE_MAX_SIZE);
                } catch (IOException e) {
                    options = new BitmapFactory.Options();
                }
                return BitmapFactory.decodeFile(path, options);
            }
        };
        // Initialises the shared image cache with a size fraction of 0.05.
        ImageLoader.initCache(getActivity().getSupportFragmentManager(), 0.05F);
        stickerAssetLoader = new StickerAssetLoader(getActivity());
        messageImageLoader = new MessageImageLoader(getActivity());
        contactAvatarLoader = new ContactAvatarLoader(getActivity(), R.drawable.ic_default_contact_avatar);
        groupAvatarLoader = new GroupAvatarLoader(getActivity(), R.drawable.group_chat_default_avatar);
        // A message id not in storage leaves currentMessage null, and the activity closes.
        currentMessage = NotificationHelper.getInstance().getStorage().getMessageByMsgId(smsId);

        if (currentMessage != null) {
            // Deleted messages close the dialog straight away.
            if (currentMessage.getMessageType() == MessageType.delete) {
                finishActivity();
                return rootView;
            }

            conversation = NotificationHelper.getInstance().getStorage().getConversationById(currentMessage.getConvId());

            // Every message of the same chat is loaded, and each id is recorded in messageIds for
            // later rebuilds by addMessage.
            messageList = NotificationHelper.getInstance().getStorage().getMessagesByJid(currentMessage.getChat());

            for (int i = 0; i < messageList.size(); i++) {
                messageIds.add(messageList.get(i).getMsgId());
            }

            // Navigation starts at the last entry of the list.
            currentMessageIndex = messageList.size() - 1;
            // Stores the open chat's jid in settings under the quick-chat key.
            getSettings().putString(AppConstants.currentJidFromQuickChatKey, currentMessage.getChat());
            showMessage(currentMessage);
            // Messages from this fixed sender get a branded header and no reply input, emoji grid
            // or call button.
            if (currentMessage.getFrom().equalsIgnoreCase("15550100100")) {
                contactNameText.setText("Example Board");
                editTextLayout.setVisibility(View.GONE);
                smileGridView.setVisibility(View.GONE);
                callButtonFromDialog.setVisibility(View.GONE);
                contactAvatar.setBackgroundResource(0);
                Bitmap bm = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.zangi_icon);
                contactAvatar.setImageBitmap(bm);
            }

            // The dialog closes itself after 10 seconds unless an interaction cancels this timer.
            draftTimer = new SafeTimer("QUICK CHAT FRAGMENT");
            draftTimer.schedule(createSendTimeoutTask(), 10000L);
        } else {
            finishActivity();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops the auto-close timer and the typing timer so neither runs after detach.
        cancelDraftTimer();
        if (stopVoicePlayback != null) {
            stopVoicePlayback.cancel();
            stopVoicePlayback = null;
        }

        boolean isGroup = false;

        if (conversation != null) {
            isGroup = conversation.isGroup();
        }

        // markMessageRead set the registration manager inactive, and it is turned back on only in
        // that case.
        if (markedAsRead) {
            getRegistrationManager().setActive(true);
        }

        // Drops every transfer callback held by the socket service, including those registered by
        // showMessage.
        ZangiEngine.getInstance().getSocketService().clearTransferCallbacks();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceivers in onResume. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two calls must stay paired.
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(voiceUpdateReceiver);
        getCallSessionManager().stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // New receivers are created on each resume and removed again in onPause.
        registerReceivers();
    }
    //endregion

    private void bindViews(View view) {
        filePlaceHolder = view.findViewById(R.id.file_place_holder);
        visualizerView = (VisualizerView) view.findViewById(R.id.visualizer_view);
        visualizerViewBackground = (RelativeLayout) view.findViewById(R.id.visualizer_view_background);
        // The file-row views are looked up inside the placeholder, because ids such as
        // message_date also exist elsewhere in the layout.
        outgoingMessageLayout = (LinearLayout) filePlaceHolder.findViewById(R.id.outgoing_message_layout);
        filePlayerSeekBar = (SeekBar) filePlaceHolder.findViewById(R.id.file_player_seek_bar);
        musicProgressBar = (CircularProgressBar) filePlaceHolder.findViewById(R.id.music_progress_bar);
        musicProgressBar.setVisibility(View.VISIBLE);
        cancelMusicButton = (ImageView) filePlaceHolder.findViewById(R.id.cancel_music_button);
        FrameLayout musicButtons = (FrameLayout) filePlaceHolder.findViewById(R.id.music_buttons);
        playMusicButton = (ImageView) filePlaceHolder.findViewById(R.id.play_music_button);
        outgoingFileStatusImage = (ImageView) filePlaceHolder.findViewById(R.id.outgoing_file_status_image);
        fileExtension = (TextView) filePlaceHolder.findViewById(R.id.file_extension);
        docFileName = (TextView) filePlaceHolder.findViewById(R.id.doc_file_name);
        audioFileName = (TextView) filePlaceHolder.findViewById(R.id.audio_file_name);
        UIUtils.setRtlTextDirection(docFileName);
        UIUtils.setRtlTextDirection(audioFileName);
        TextView fileMessageDate = (TextView) filePlaceHolder.findViewById(R.id.message_date);
        reloadMusicButton = (ImageView) filePlaceHolder.findViewById(R.id.reload_music_button);
        musicProgressBar.setVisibility(View.VISIBLE);
        playMusicButton.setVisibility(View.GONE);
        reloadMusicButton.setImageResource(R.drawable.download_music);
    }

    private void registerReceivers() {

        //region Sticker download receiver
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a completed download whose msg_id matches the shown message redraws it,
                // which loads the now-available sticker.
                boolean isFinished = intent.getBooleanExtra("download_complite", false);
                if (isFinished) {
                    String msgId = intent.getStringExtra("msg_id");
                    if (msgId != null && msgId.length() > 0) {
                        if (currentMessage.getMsgId().equals(msgId)) {
                            showMessage(currentMessage);
                        }
                    }
                }
            }
        };

        getActivity().registerReceiver(downloadReceiver, new IntentFilter(AppConstants.stickerDownloadBroadcastAction));
        //endregion

        //region Voice playback receiver
        voiceUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(LOG_TAG, "voiceMsgUpdateResiver");
                // The extra defaults to true, so a broadcast without it shows the pause icon.
                boolean isStart = intent.getBooleanExtra("com.zalrebex.sociosnetwork.VOICE_MSG_PLAY_STATE", true);
                if (isStart) {
                    voicePlayButton.setImageResource(R.drawable.voice_pause);
                } else {
                    voicePlayButton.setImageResource(R.drawable.voice_play);
                }
            }
        };
        getActivity().registerReceiver(voiceUpdateReceiver, new IntentFilter("com.zalrebex.sociosnetwork.VOICE_MSG_UPDATE"));
        //endregion
    }

    private TransferCallback getPendingTransfer(String messageId) {
        return fileTransferCallbacks.get(messageId);
    }

    /**
     * Does nothing when no callback is stored for the id.
     */
    private void removePendingTransfer(String messageId) {
        if (fileTransferCallbacks.containsKey(messageId)) {
            fileTransferCallbacks.remove(messageId);
        }
    }

    /**
     * Disabled views are drawn at half opacity and stop receiving clicks.
     */
    private void setViewEnabled(View view, boolean enabled) {
        if (enabled) {
            view.setAlpha(1.0f);
            view.setEnabled(true);
        } else {
            view.setAlpha(0.5f);
            view.setEnabled(false);
        }
    }

    private void registerTransferCallback(String messageId, TransferCallback listener) {
        fileTransferCallbacks.put(messageId, listener);
    }

    private void openChatFromNotification(MsgNotification notification) {
        // Cleared so that onDetach does not set the registration manager active again after
        // handing off to the full chat.
        markedAsRead = false;
        Intent intent = new Intent(MainApplication.Companion.getMainContext(), NavigationManagerActivity.class);
        // NEW_TASK is needed because the activity is started from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Navigation target 4 together with the notification extra tells the main activity which
        // chat to open.
        intent.putExtra(AppConstants.NAVIGATION_TARGET, 4);
        intent.putExtra(AppConstants.MSG_NOTIFICATION, notification);
        MainApplication.Companion.getMainContext().startActivity(intent);
    }

    private void cancelDraftTimer() {
        // Reset to null after cancelling, so draftTimer == null means the user has interacted.
        if (draftTimer != null) {
            draftTimer.cancel();
            draftTimer = null;
        }
    }

    /**
     * The unread count drops by one only when this message was still unread, and never below zero.
     * Seen receipt, notification dismissal, badge refresh and the inactive flag all happen on every call,
     * including repeated ones.
     */
    private void markMessageRead() {
        if (currentMessage.isUnread()) {
            currentMessage.setUnread(false);
            if (conversation != null) {
                if (conversation.getUnreadMsgCount() > 0) {
                    conversation.setUnreadMsgCount(conversation.getUnreadMsgCount() - 1);
                }
                NotificationHelper.getInstance().getStorage().updateConversation(conversation);
            }
        }
        Logger.info(LOG_TAG, "!!!!!stopSuicideTimer()" + currentMessage.getChat());
        getAppInstance().dismissChatNotification(currentMessage.getChat());

        SignalingMessageHandler.INSTANCE.sendSeenForMessage(currentMessage.getMsgId());

        // Set inactive here. Because markedAsRead becomes true, onDetach turns it back on.
        getRegistrationManager().setActive(false);
        markedAsRead = true;
        NotificationHelper.getInstance().getMessagingService().markMessageRead(currentMessage);
        BadgeManager.INSTANCE.refreshBadge();
        if (conversation != null) {
            BadgeManager.INSTANCE.notifyConversationBadgeChanged(conversation.getConversationJid());
        }
    }

    private void stopCurrentPlayback() {
        // Deletes the file at the controller's current path, which is how short or cancelled
        // recordings are discarded.
        if (getCallSessionManager().getFilePath() != null) {
            getCallSessionManager().deleteFile(getCallSessionManager().getFilePath());
        }
    }

    private void finishActivity() {
        Logger.info(LOG_TAG, "finishActivity");
        // Posted to the UI thread so timer threads can call this method. getActivity is checked
        // again inside because the fragment may detach before the runnable runs.
        Activity a = getActivity();
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity a = getActivity();
                if (a == null) return;
                a.finish();
            }
        });
    }

    private TimerTask createSendTimeoutTask() {
        // Run when the draft timer fires after 10 seconds. It hides the keyboard and closes the
        // dialog.
        return new TimerTask() {
            @Override
            public void run() {
                hideKeyboard(messageInput);
                finishActivity();
            }
        };
    }

    private View.OnTouchListener recordTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // On low storage the dialog is shown, no recording starts, and the event is
                    // consumed.
                    if (ImageFileUtils.hasLowStorage()) {
                        showStorageFullDialog();
                        return true;
                    } else {
                        isRecordingTouch = true;
                        // Starts only when the recorder is not already RECORDING, so a second
                        // press does not restart it.
                        if (!getCallSessionManager().getRecordState().equals(VoiceMessageManager.VoiceState.RECORDING)) {
                            startRecordingWithPermission(view);
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    onSwipeMove(view, event);
                    break;
                case MotionEvent.ACTION_UP:
                    // Handles only the release of a press that set isRecordingTouch.
                    if (isRecordingTouch) {
                        isRecordingTouch = false;
                        // A release during a swipe animates the button back, and the recording UI
                        // closes after the bounce. Otherwise recording mode ends immediately.
                        if (isSwiping) {
                            animateSwipeBack(view);
                        } else {
                            setRecordingMode(false);
                        }
                        long recordEndTime = System.currentTimeMillis();
                        getCallSessionManager().stopWithCallback(null);
                        // Duration is read from the recorded file. Under one second, for example
                        // 800 ms giving 0, or a swipe-cancel, the file is deleted. Otherwise it is
                        // sent and the dialog closes, provided the file exists.
                        int recordingDurationSeconds = AppUtils.millisToSeconds((long) getCallSessionManager().getDurationOf(getCallSessionManager().getFilePath()));
                        if (recordingDurationSeconds < 1 || isRecordingCancelled) {
                            // Too short or cancelled
                            stopCurrentPlayback();
                        } else if (fileExists(getCallSessionManager().getFilePath())) {
                            // The current time in milliseconds becomes the suffix of the new
                            // message id.
                            sendVoiceMessage(getCallSessionManager().getFilePath(), recordingDurationSeconds, "" + System.currentTimeMillis());
                            finishActivity();
                        }
                        recordStartTime = 0;
                        stopRecording();
                    }
                    break;
            }
            // Every event is consumed, so the button receives the whole gesture.
            return true;
        }
    };

    private boolean fileExists(final String filePath) {
        return new File(filePath).exists();
    }

    private void sendVoiceMessage(String filePath, int durationSeconds, String postfixId) {
        // 50 waveform samples are stored both as raw amplitudes and as JSON in msgInfo.
        byte[] waveformData = getCallSessionManager().getWaveform(50);
        String msgInfo = JsonUtils.toJson(waveformData);
        VoiceTransferModelParametrs params = new VoiceTransferModelParametrs();
        params.setAmplitudes(waveformData);
        params.setMsgInfo(msgInfo);
        // Ids take the form "msgId" plus the suffix, and the duration is stored as a string of
        // seconds.
        params.setMsgId("msgId" + postfixId);
        params.setDuration("" + durationSeconds);
        params.setPath(filePath);
        VoiceTransferModel model = new VoiceTransferModel();
        model.setVoiceParametrs(params);
        model.setConversationId(currentMessage.getChat());

        model.createMessageToDBAndSendFile();
    }

    private void startRecordingWithPermission(View view) {
        // Request code 1001. When the permission is missing, the callback starts recording only
        // once every requested permission is granted.
        boolean granted = PermissionHelper.checkPermission(
                getActivity(),
                1001,
                true,
                (permissions, allGranted) -> {
                    if (allGranted) {
                        stopRecordingAndReset(view);
                    }
                }
        );
        // Already granted, so recording starts at once.
        if (granted) {
            stopRecordingAndReset(view);
        }
    }

    public void addMessage(ZangiMessage message) {
        // Records the incoming chat's jid as the current quick-chat chat in settings.
        getSettings().putString(AppConstants.currentJidFromQuickChatKey, message.getChat());
        messageIds.add(message.getMsgId());

        List<String> ids = new ArrayList<>(messageIds);
        // Ids are sorted as strings, and the list is rebuilt in that order from storage.
        Collections.sort(ids);
        messageList.clear();

        for (int i = 0; i < ids.size(); i++) {
            ZangiMessage msg = NotificationHelper.getInstance().getStorage().getMessageByMsgId(ids.get(i));
            // Ids no longer found in storage are skipped.
            if (msg != null) messageList.add(msg);
        }

        // Jumps to the last entry. showMessage may still ignore a message from another chat once
        // the user has interacted.
        currentMessageIndex = messageList.size() - 1;
        showMessage(message);
    }

    private void startSwipe(View view) {
        // A new gesture clears any earlier cancel.
        isSwiping = true;
        isRecordingCancelled = false;
        startTranslationX = view.getTranslationX();
        // The button must travel 150 dp left to cancel.
        swipeThreshold = AppUtils.dpToPx(150);
        // Half the button width, so a touch at its center leaves the translation unchanged.
        centerX = view.getMeasuredWidth() / 2;
        setRecordingMode(true);
        animateScaleUp(sendVoiceButton);
    }

    private void onSwipeMove(View view, MotionEvent event) {
        if (!isSwiping) return;
        hasSwiped = true;
        // New translation is the current translation minus half the width plus the touch x. With
        // width 100, translation 0 and touch x 20, that gives -30. Only moves left of the start
        // that exceed 1 px are applied.
        float translationDelta = view.getTranslationX() - centerX + event.getX();
        if (translationDelta < startTranslationX && Math.abs(translationDelta) > 1.0F) {
            view.setTranslationX(translationDelta);
        }
        // Once the button has moved swipeThreshold pixels, the recording is flagged cancelled and
        // the button slides back.
        if (Math.abs(startTranslationX - view.getTranslationX()) >= swipeThreshold) {
            isRecordingCancelled = true;
            animateSwipeBack(view);
            view.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN));
        }
    }

    private void animateSwipeBack(View view) {
        isSwiping = false;
        hasSwiped = true;
        if (hasSwiped) {
            // Slides back to the resting position over 100 ms with deceleration, then the scale
            // bounce plays.
            ObjectAnimator slide = UIUtils.createTranslationXAnimator(view, view.getTranslationX(), startTranslationX, 100);
            slide.setInterpolator(new DecelerateInterpolator());
            slide.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The bounce starts only after the slide has finished.
                    animateBounceBack(view);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            slide.start();
        }
    }

    private void animateScaleUp(View view) {
        ((ViewGroup) view.getParent()).setClipChildren(false);
        startScaleX = view.getScaleX();

        ObjectAnimator scaleUp = UIUtils.createScaleAnimator(view, view.getScaleX(), 1.2f, 100);

        scaleUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The recording UI and timer start when the scale-up begins, not when it ends.
                messageInput.setVisibility(View.GONE);
                bottomRecordContainer.setVisibility(View.VISIBLE);
                startRecording();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled scale-up restores the input and stops the timer.
                messageInput.setVisibility(View.VISIBLE);
                bottomRecordContainer.setVisibility(View.GONE);
                stopRecording();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        scaleUp.start();
    }

    private void animateBounceBack(View view) {
        // Scales from 1.2 back to the saved startScaleX over 100 ms, then leaves recording mode.
        ObjectAnimator bounceBack = UIUtils.createScaleAnimator(view, 1.2f, startScaleX, 100);
        bounceBack.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setRecordingMode(false);
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        bounceBack.start();
    }

    private void stopRecordingAndReset(View view) {
        // Starts a recording gesture: swipe state and the recording UI, then auto-close
        // cancellation and a read mark, and finally the recorder.
        startSwipe(view);
        cancelDraftTimer();
        markMessageRead();

        // tryStartRecording starts the recorder.
        getCallSessionManager().tryStartRecording();
    }

    private void setRecordingMode(boolean recording) {
        // Entering recording mode starts the record container transparent so it can fade in while
        // the input and emoji grid fade out.
        if (recording) {
            bottomRecordContainer.setAlpha(0f);
            bottomRecordContainer.setVisibility(View.VISIBLE);
            fadeOut(smileGridContainer);
            fadeOut(messageInput);
            fadeIn(bottomRecordContainer);
        } else {
            // On leaving recording mode the container is hidden at once, so its fade-out is not
            // visible, and the input and grid fade back in.
            bottomRecordContainer.setVisibility(View.GONE);
            messageInput.setVisibility(View.VISIBLE);
            fadeOut(bottomRecordContainer);
            fadeIn(messageInput);
            fadeIn(smileGridContainer);
        }
    }

    private void fadeIn(View view) {
        if (view == null) return;
        // Fades from the view's current alpha over 200 ms, so an interrupted fade continues from
        // where it stopped.
        ObjectAnimator anim = UIUtils.createAlphaAnimator(view, view.getAlpha(), 1f, 200);
        anim.start();
    }

    private void fadeOut(View view) {
        if (view == null) return;
        ObjectAnimator anim = UIUtils.createAlphaAnimator(view, view.getAlpha(), 0f, 200);
        anim.start();
    }

    private void cancelScaleAnimation() {
        // Stops and drops the mic blink animator.
        if (recordBlinkAnimator == null) return;
        recordBlinkAnimator.cancel();
        recordBlinkAnimator = null;
    }

    private void startBlinkAnimation() {
        if (recordMicIcon == null) return;
        if (recordBlinkAnimator != null) cancelScaleAnimation();
        // Alpha goes 1 to 0 over 500 ms and reverses without end, a one-second blink cycle.
        recordBlinkAnimator = UIUtils.createAlphaAnimator(recordMicIcon, 1f, 0f, 500);
        recordBlinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
        recordBlinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        recordBlinkAnimator.start();
    }

    private synchronized void startRecording() {
        // cancel any existing timer
        stopRecording();
        visualizerView.recreate();
        visualizerViewBackground.setVisibility(View.VISIBLE);

        // Counts down from two hours in 50 ms ticks. Elapsed time is 7200000 minus the time left,
        // so 7195000 left shows 5 seconds.
        recordCountDownTimer = new CountDownTimer(7200000L, 50L) {
            @Override
            public void onTick(long millisUntilFinished) {
                final String txt = DateTimeUtils.formatDuration(7200000L - millisUntilFinished);

                recordTimerText.post(new Runnable() {
                    @Override
                    public void run() {
                        // Updates are skipped while the controller has no recorder, so the text
                        // stays at zero until recording has begun.
                        if (getCallSessionManager().getRecorder() != null) {
                            visualizerView.update(getCallSessionManager().getRecorder().getMaxAmplitude());
                            recordTimerText.setText(txt);
                        }
                    }
                });
            }

            @Override
            public void onFinish() {
            }
        }.start();
        // The blink starts through the main-looper handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startBlinkAnimation();
            }
        });
    }

    private synchronized void stopRecording() {
        // Hides the visualizer and cancels the timer. The text reset and blink stop are posted to
        // the timer text's thread.
        visualizerViewBackground.setVisibility(View.GONE);
        if (recordCountDownTimer != null) {
            recordCountDownTimer.cancel();
            recordCountDownTimer = null;
        }
        if (recordTimerText != null) {
            recordTimerText.post(new Runnable() {
                @Override
                public void run() {
                    String zero = DateTimeUtils.formatDuration(0L);
                    recordTimerText.setText(zero);
                    cancelScaleAnimation();
                }
            });
        }
    }

    private void showStorageFullDialog() {
        FragmentActivity activity = getActivity();
        // Builds the dialog on the UI thread. The settings button opens the internal storage
        // screen.
        activity.runOnUiThread(() -> {
            DialogInterface.OnClickListener storageClickListener = (dialog, which) -> {
                Intent intent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                startActivityForResult(intent, 0);
            };
            DialogUtils.showAlertDialog(
                    getContext(),
                    R.string.titel_zangi,
                    R.string.full_memory_text,
                    R.string.close,
                    R.string.storage_settings_text,
                    null,
                    storageClickListener,
                    true
            );
        });
    }

    private void setupVoiceWave(ZangiMessage message, AudioWaveView waveView, ImageView playButton) {
        // Runs only when the message has both info and waveform bytes.
        if (message.getZangiMessageInfo() != null && message.getByteData() != null) {
            if (message.getByteData() != null) {
                waveView.setRawData(message.getByteData());
            }
            // Bars are 2 dp wide with a minimum height of 2 dp.
            waveView.setMinChunkHeight(AppUtils.scaleDpToPx(2));
            waveView.setChunkWidth(AppUtils.scaleDpToPx(2));
            waveView.setOnProgressListener(new AudioWaveProgressListener() {
                @Override
                public void onStartTracking(float progress) {
                    // Dragging switches the icon to play. Releasing seeks playback of <msgId>.m4a
                    // to the chosen position.
                    playButton.setImageResource(R.drawable.voice_play);
                }

                @Override
                public void onStopTracking(float progress) {
                    VoiceMessageController controller = getCallSessionManager();
                    File file = new File(StoragePaths.INSTANCE.getIncomingDirAlias() + message.getMsgId() + ".m4a");
                    controller.seekPlay(file.getAbsolutePath(), message.getMsgId(), waveView, (int) waveView.getProgress());
                }

                @Override
                public void onProgressChanged(float progress, boolean fromUser) {
                }
            });
            // Progress is reset to the start whenever checkPlaybackState returns anything other
            // than -1.
            if (getCallSessionManager().checkPlaybackState(message.getMsgId()) != -1) {
                waveView.setProgress(0.0F);
            }
        }
    }

    /**
     * Repeating typing timer created by TypingTextWatcher and cancelled in onDetach.
     */
    SafeTimer stopVoicePlayback;
}
