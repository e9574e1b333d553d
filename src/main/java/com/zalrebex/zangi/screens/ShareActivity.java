/*
 * Receives content that other apps share into this app and turns it into chat messages ready to
 * forward. onCreate asks for permission and then runs handleIntent, either at once or from the
 * permission callback. ACTION_SEND builds one message in the field newZangiMessage, typed as
 * image, voice, video, contact, text or file. ACTION_SEND_MULTIPLE and vCard shares build a list
 * instead. The fields filePath, fileType and extension are shared between handleIntent, checkGif
 * and copyInputStreamToOutputStream. Finished messages reach the forward screen either as an
 * intent extra or through MessageForwardFragment's static shared-message list; without a
 * continuing session, single and text shares only open the main screen.
 */
package com.zalrebex.zangi.screens;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.zalrebex.zangi.screens.sms.MessageForwardFragment;
import com.zalrebex.zangi.utils.AppUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends AppModeNotifierActivity {
    public static final String TAG = ShareActivity.class.getName();
    /**
     * Local path of the single shared file. handleIntent sets it, checkGif may replace it with a
     * copy's path, and copyInputStreamToOutputStream writes it as a side effect, so read it only
     * after that call.
     */
    private String filePath;
    /**
     * MIME type that the content resolver reports for the single stream. It is forced to an empty
     * string when unknown so the later contains() checks never see null.
     */
    private String fileType = null;
    /**
     * Text after the last dot of the resolved stream path. Only the audio branch reads it, to
     * accept m4a files; it stays empty when there is no stream URI.
     */
    private String extension = "";
    /**
     * Message built for an ACTION_SEND share. checkGif and sendFileMessageAfterShare read this
     * field rather than a parameter, so it must be assigned before they run.
     */
    private ZangiMessage newZangiMessage;
    /**
     * Clip data of the launching intent. share() uses it to decide whether a share that has no
     * stream URI is still passed on.
     */
    ClipData clipData;

    /**
     * Returns the text after the last dot, or the whole string when there is no dot, because
     * lastIndexOf gives -1 and adding one makes it 0. For "/a.b/clip.m4a" it returns "m4a", for
     * "clip" it returns "clip", and null gives "".
     */
    public static String getFileExt(String str) {
        if (str == null) {
            return "";
        }
        return str.substring(str.lastIndexOf(".") + 1, str.length());
    }

    /**
     * True when the string ends with one of five lowercase image extensions; the check is
     * case-sensitive, so ".JPG" does not match. The multi-share branch uses it as a last hint that
     * a URI is an image.
     */
    public static boolean containsEndsWidthUri(String message) {
        return message.endsWith(".jpg") || message.endsWith(".png") || message.endsWith(".jpeg") || message.endsWith(".bmp") || message.endsWith(".gif");
    }

    /**
     * Permission is requested under code 1007. If it is already granted the call returns true and
     * the intent is handled here. Otherwise the callback handles the intent on success or closes
     * the activity on refusal.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getClipData exists only from API 16 on, so on older devices clipData stays null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            clipData = getIntent().getClipData();
        }
        boolean permissionGranted = PermissionHelper.requestPermission(this,
                1007, true, (permissions, success) -> {
                    if (success) {
                        handleIntent();
                    } else {
                        finish();
                    }

                });
        if (permissionGranted) {
            handleIntent();
        }
    }

    /**
     * Dispatches on the intent action: ACTION_SEND_MULTIPLE yields a list of messages and
     * ACTION_SEND yields one message. An intent with no action or any other action does nothing
     * and leaves the activity open.
     */
    private void handleIntent() {
        Intent intent = getIntent();

        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        // Declared MIME type of the whole share. For multiple items it applies to all of them, and
        // each item's own resolver type is checked as well.
        String type = intent.getType();
        if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            ArrayList<ZangiMessage> zangiMessageArrayList = new ArrayList<>();
            try {
                ArrayList<Parcelable> streamList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                // With no streams, an empty list is still handed on, so the forward screen is
                // started anyway.
                if (streamList == null || streamList.isEmpty()) {
                    sendFileMessagesListAfterShare(zangiMessageArrayList);
                    return;
                }

                for (int i = 0; i < streamList.size(); i++) {
                    Parcelable parcelable = streamList.get(i);
                    Uri uri;
                    // Some senders put other Parcelables in EXTRA_STREAM; their string form is
                    // parsed as a URI.
                    if (parcelable instanceof Uri) {
                        uri = (Uri) parcelable;
                    } else {
                        uri = Uri.parse(parcelable.toString());
                    }

                    // Items whose path cannot be resolved are skipped without notice.
                    String filePath = ImageFileUtils.getFilePathFromUri(uri);
                    if (filePath != null) {
                        ZangiMessage zangiMessage = new ZangiMessage();
                        String fileType = getContentResolver().getType(uri);

                        if (fileType == null) fileType = "";

                        if ((type != null && type.startsWith("image/")) || uri.toString().contains("image") || fileType.contains("image") || containsEndsWidthUri(uri.toString())) {
                            zangiMessage.setMessageType(MessageType.image);
                        } else if ((type != null && type.startsWith("video/")) || uri.toString().contains("video") || fileType.contains("video")) {
                            zangiMessage.setMessageType(MessageType.video);
                        } else {
                            // A vCard item drops the list built so far and hands the whole intent
                            // to shareVcard instead.
                            if (type.startsWith("text/x-vcard")) {
                                shareVcard(intent);
                                return;
                            }

                            // A generic file carries its file info both as JSON in msgInfo and as
                            // an object. If serialization fails, the method returns without
                            // sending anything and the activity stays open.
                            if (!TextUtils.isEmpty(filePath)) {
                                zangiMessage.setMessageType(MessageType.file);
                                ZangiFileInfo fileInfo = ImageFileUtils.getFileInfo(new File(filePath));
                                ObjectMapper mapper = new ObjectMapper();
                                String json = null;
                                try {
                                    json = mapper.writeValueAsString(fileInfo);
                                } catch (JsonProcessingException e) {
                                    Logger.error(TAG, "cant serialize fileInfo !!!!");
                                    e.printStackTrace();
                                    return;
                                }
                                zangiMessage.setMsgInfo(json);
                                zangiMessage.setZangiFileInfo(fileInfo);
                            }
                        }
                        // The path is set on every accepted item, whatever its type.
                        zangiMessage.setFilePath(filePath);
                        zangiMessageArrayList.add(zangiMessage);
                    }
                }
                sendFileMessagesListAfterShare(zangiMessageArrayList);
            } catch (Exception e) {
                // Any exception while building the list is logged, nothing is sent, and the
                // activity is closed two seconds later through the main-thread handler.
                Logger.error(TAG, e.getMessage());
                MainApplication.Companion.getMainHandler().postDelayed(ShareActivity.this::finish, 2000);
            }

        } else if (intent.getAction().equals(Intent.ACTION_SEND)) {
            // The single stream, which is null for plain text shares.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // Without a declared type nothing is shared and the activity stays open.
            if (type == null || TextUtils.isEmpty(type)) {
                return;
            }
            if (getContentResolver() != null && uri != null) {
                // The resolver's type backs up the declared type, so a generic declared type can
                // still be classified.
                fileType = getContentResolver().getType(uri);
            }
            if (fileType == null) fileType = "";
            String streamPath = null;
            if (uri != null) {
                // streamPath and extension are computed once here and reused by the image and
                // generic file branches.
                streamPath = ImageFileUtils.getFilePathFromUri(uri);
                extension = getFileExt(streamPath);
            }
            // Branches are tried in this order: image, m4a audio, video, vCard, plain text, then
            // generic file. The first match wins.
            if (type.startsWith("image/") || fileType.contains("image")) {
                newZangiMessage = new ZangiMessage();
                newZangiMessage.setMessageType(MessageType.image);
                filePath = streamPath;
                // A GIF is detected from the first nine characters of either the declared type or
                // the resolver type. checkGif may then swap the path for a copy in the GIF
                // directory.
                if (type.length() >= 9 && type.substring(0, 9).equals("image/gif")) {
                    filePath = checkGif(filePath, type);
                } else if (fileType.length() >= 9 && fileType.substring(0, 9).equals("image/gif")) {
                    filePath = checkGif(filePath, fileType);
                }

                newZangiMessage.setFilePath(filePath);
                share(uri, newZangiMessage, clipData);

            } else if ((type.startsWith("audio/") || fileType.contains("audio")) && (extension.contains("m4a"))) {
                newZangiMessage = new ZangiMessage();
                newZangiMessage.setMessageType(MessageType.voice);
                filePath = ImageFileUtils.getFilePathFromUri(uri);
                newZangiMessage.setFilePath(filePath);
                // Duration comes from preparing a MediaPlayer on the path, in milliseconds. If
                // that fails it stays 0 and the message is still shared. The message text then
                // holds the value returned by durationSecondsRounded.
                MediaPlayer mp = new MediaPlayer();
                long duration = 0;
                try {
                    mp.setDataSource(filePath);
                    mp.prepare();
                    duration = mp.getDuration();
                    mp.release();
                } catch (Exception e) {
                    Logger.debug(TAG, e.getMessage());
                }

                newZangiMessage.setMsg(String.valueOf(AppUtils.durationSecondsRounded(duration)));
                share(uri, newZangiMessage, clipData);

            } else if (type.startsWith("video/") || fileType.contains("video")) {
                newZangiMessage = new ZangiMessage();
                newZangiMessage.setMessageType(MessageType.video);
                filePath = ImageFileUtils.getFilePathFromUri(uri);
                if (!TextUtils.isEmpty(filePath) && (new File(filePath)).exists() == false) {
                    if (uri != null && uri.getPath() != null && (new File(uri.getPath())).exists()) {
                        filePath = uri.getPath();
                    }
                }
                // copying stores the new location in filePath
                if (filePath == null) {
                    // This runs only for a null path; an empty-string path is passed on unchanged.
                    copyInputStreamToOutputStream(uri);
                }

                newZangiMessage.setFilePath(filePath);
                share(uri, newZangiMessage, clipData);

            } else if (type.startsWith("text/x-vcard")) {
                // A vCard share may carry one stream or several; shareVcard reads them all.
                shareVcard(intent);

            } else if (uri == null && type.startsWith("text/plain")) {
                String shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
                newZangiMessage = new ZangiMessage();

                // A text share with no EXTRA_TEXT becomes a file-type message with no content.
                if (shareText == null) {
                    newZangiMessage.setMessageType(MessageType.file);
                } else if (shareText.contains("Mobile:")) {
                    String contactName = null;
                    String contactPhone = null;

                    String[] strings = shareText.split("\n");
                    for (String str : strings) {
                        if (str.contains("Name:")) {
                            contactName = str.replace("Name:", "");
                        } else if (str.contains("Mobile:")) {
                            contactPhone = str.replace("Mobile:", "");
                        }
                    }
                    newZangiMessage.setMessageType(MessageType.contact);
                    if (contactName != null) {
                        newZangiMessage.setMsg(contactName);
                    } else {
                        newZangiMessage.setMsg("");
                    }
                    // The phone is turned into a number without a plus and looked up in the
                    // contact manager. A found contact's isZangi flag goes into the contact info;
                    // without a match it is false.
                    String phone = PhoneUtils.toNumberWithoutPlus(contactPhone, PhoneUtils.getArmenianZipCode(), false);
                    ZangiContact contact = ZangiEngine.getInstance().getContactManager().findContactByNumber(phone);

                    Boolean isSistemContacts = (contact != null ? contact.isZangi() : false);
                    ContactMessageInfo contactMessageInfo = new ContactMessageInfo(phone, contactPhone, "", "mobile", isSistemContacts);

                    // msgInfo holds a one-element JSON array of contact info. If that cannot be
                    // serialized, the share falls back to a plain text message with the original
                    // text.
                    ObjectMapper mapper = new ObjectMapper();
                    List<ContactMessageInfo> list = new ArrayList<>();
                    list.add(contactMessageInfo);

                    try {
                        String fileJsonInfo = mapper.writeValueAsString(list);
                        newZangiMessage.setMsgInfo(fileJsonInfo);
                    } catch (JsonProcessingException e) {
                        newZangiMessage = new ZangiMessage();
                        newZangiMessage.setMessageType(MessageType.text);
                        newZangiMessage.setMsg(shareText);
                    }
                } else {
                    newZangiMessage = new ZangiMessage();
                    newZangiMessage.setMessageType(MessageType.text);
                    newZangiMessage.setMsg(shareText);
                }

                // With no stream, share() passes the message on only when the intent carried clip
                // data.
                share(uri, newZangiMessage, clipData);

            } else {
                // A generic file needs both a stream and a resolvable path; otherwise the method
                // returns and the activity stays open.
                if (uri == null) {
                    return;
                }
                newZangiMessage = new ZangiMessage();
                newZangiMessage.setMessageType(MessageType.file);

                if (streamPath == null || TextUtils.isEmpty(streamPath)) {
                    return;
                }
                ZangiFileInfo fileInfo = ImageFileUtils.getFileInfo(new File(streamPath));
                newZangiMessage.setFilePath(streamPath);
                ObjectMapper mapper = new ObjectMapper();
                String json = null;
                try {
                    json = mapper.writeValueAsString(fileInfo);
                } catch (JsonProcessingException e) {
                    Logger.error(TAG, "cant serialize fileInfo !!!!");
                    e.printStackTrace();
                    // A serialization failure closes the activity after two seconds.
                    MainApplication.Companion.getMainHandler().postDelayed(ShareActivity.this::finish, 2000);
                    return;
                }
                newZangiMessage.setMsgInfo(json);
                newZangiMessage.setZangiFileInfo(fileInfo);
                share(uri, newZangiMessage, clipData);
            }
        }
    }

    /**
     * Prepares a GIF image message and returns the path to send. An "id" extra means the GIF is
     * already known: the id becomes the remote path and extra, and the path comes back unchanged.
     * Otherwise a GIF outside the GIF directory is copied there and the copy's path is returned.
     * The file name minus its last four characters serves as the id, so "abc123.gif" gives
     * "abc123". A thumbnail is saved when the thumbnail directory has no "<id>.jpg". The method
     * writes to newZangiMessage, so the caller must create that first.
     */
    private String checkGif(String filePath, String type) {
        // Both callers have already matched this prefix.
        if (type.substring(0, 9).equals("image/gif")) {
            String idExtra = getIntent().getStringExtra("id");
            if (idExtra != null) {
                newZangiMessage.setExt("gif");
                newZangiMessage.setFileRemotePath(idExtra);
                newZangiMessage.setExtra(idExtra);
            } else if (filePath != null) {
                // A path already inside the GIF directory is used in place, without copying.
                if (!filePath.contains(StoragePaths.INSTANCE.getGifDir())) {
                    copyFileInOtherDirectory(filePath, StoragePaths.INSTANCE.getGifDir());
                    File file = new File(filePath);
                    File videoFile = new File(StoragePaths.INSTANCE.getGifDir() + file.getName());
                    // If no copy exists at the target, the original path is returned and no id is
                    // set.
                    if (videoFile.exists()) {
                        filePath = videoFile.getAbsolutePath();
                        String name = videoFile.getName();
                        String id = name.substring(0, name.length() - 4);
                        newZangiMessage.setExt("gif");
                        newZangiMessage.setFileRemotePath(id);
                        newZangiMessage.setExtra(id);

                        File thumbFlie = new File(StoragePaths.INSTANCE.getThumbnailDir() + id + ".jpg");

                        if (!thumbFlie.exists()) {
                            // The message generates its own thumbnail. A null bitmap or a save
                            // error leaves no thumbnail saved; errors are only printed.
                            Bitmap thumb = newZangiMessage.getThumbnail(MainApplication.Companion.getContext());
                            if (thumb != null) {
                                try {
                                    ImageFileUtils.saveBitmap(StoragePaths.INSTANCE.getThumbnailDir(), thumb);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    // Same id and thumbnail handling as the copied case, applied to the file where
                    // it already is.
                    File gifFile = new File(filePath);
                    if (gifFile.exists()) {
                        String gifName = gifFile.getName();
                        String id = gifName.substring(0, gifName.length() - 4);
                        newZangiMessage.setExt("gif");
                        newZangiMessage.setFileRemotePath(id);
                        newZangiMessage.setExtra(id);

                        File thumbFlie = new File(StoragePaths.INSTANCE.getThumbnailDir() + id + ".jpg");

                        if (!thumbFlie.exists()) {
                            Bitmap thumb = newZangiMessage.getThumbnail(MainApplication.Companion.getContext());
                            if (thumb != null) {
                                try {
                                    ImageFileUtils.saveBitmap(StoragePaths.INSTANCE.getThumbnailDir(), thumb);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        return filePath;
    }

    /**
     * Copies the file, under its own name, into the target directory, skipping the copy when a
     * file of that name is already there. Any error is printed and swallowed, so callers check for
     * the target file afterwards.
     */
    private void copyFileInOtherDirectory(String imageFilePath, String outputDirectoryPath) {
        try {
            File from = new File(imageFilePath);
            File to = new File(outputDirectoryPath, from.getName());
            if (!to.exists()) {
                copyFile(from, to);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates missing parent directories and an empty target, then copies the whole source through
     * file channels in one transferFrom call from offset 0. Both channels are closed in finally
     * even if the transfer throws, and the IOException still propagates.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }

        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Turns on share mode. If the session can continue, the list reaches the forward screen
     * through MessageForwardFragment's static shared list. Otherwise only the main screen is
     * opened in a new task and the list is not passed on.
     */
    private void sendTextMessageAfterShare(ArrayList<ZangiMessage> zangiMessageList) {
        ChatScreenManager.INSTANCE.setShareMode(true);
        if (SessionManager.INSTANCE.isContinue()) {
            Intent intentShareMessage = new Intent(ShareActivity.this, ForwardMessageActivity.class);
            intentShareMessage.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title_send_file);
            MessageForwardFragment.Companion.setSharedMessages(zangiMessageList);
            startActivity(intentShareMessage);
        } else {
            Intent intentShareMessage = new Intent(ShareActivity.this, MainActivity.class);
            intentShareMessage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentShareMessage);
        }
    }

    /**
     * Single-message route: newZangiMessage is handed to the forward screen as an intent extra
     * under forwardMessageObjectKey rather than through the static list. Without a continuing
     * session only the main screen opens.
     */
    private void sendFileMessageAfterShare() {
        ChatScreenManager.INSTANCE.setShareMode(true);
        if (SessionManager.INSTANCE.isContinue()) {
            ArrayList<ZangiMessage> zangiMessageList = new ArrayList<>();
            zangiMessageList.add(newZangiMessage);
            Intent intentShareMessage = new Intent(ShareActivity.this, ForwardMessageActivity.class);
            intentShareMessage.putExtra(AppConstants.forwardMessageObjectKey, newZangiMessage);
            intentShareMessage.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title_send_file);
            startActivity(intentShareMessage);
        } else {
            Intent intentShareMessage = new Intent(ShareActivity.this, MainActivity.class);
            intentShareMessage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentShareMessage);
        }
    }

    /**
     * Always opens the forward screen, with no session check, using the generic forward title and
     * the static shared list.
     */
    private void sendFileMessagesListAfterShare(ArrayList<ZangiMessage> list) {
        ChatScreenManager.INSTANCE.setShareMode(true);
        Intent intentShareMessage = new Intent(ShareActivity.this, ForwardMessageActivity.class);
        intentShareMessage.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
        MessageForwardFragment.Companion.setSharedMessages(list);
        startActivity(intentShareMessage);
    }

    /**
     * A stream URI takes the single-message route, which reads the field newZangiMessage. Without
     * a URI, the given message goes out as a one-item list only when clip data exists. With
     * neither, nothing happens and the activity stays open.
     */
    private void share(Uri uri, ZangiMessage zangiMessage, ClipData clipData) {
        if (uri != null) {
            sendFileMessageAfterShare();
        } else if (clipData != null) {
            ArrayList<ZangiMessage> zangiMessageList = new ArrayList<>();
            zangiMessageList.add(zangiMessage);
            sendTextMessageAfterShare(zangiMessageList);
        }

    }

    /**
     * Copies the stream behind the URI into the app files directory in 1 KB chunks, named after
     * the URI's last path segment with any directory parts removed by File.getName. filePath is
     * set before the stream is opened, so it holds the target even if the copy then fails. A name
     * that is empty, "." or ".." returns early and leaves filePath null.
     */
    private void copyInputStreamToOutputStream(Uri uri) {
        try {
            String fileName = uri.getLastPathSegment();
            if (fileName != null) {
                fileName = new File(fileName).getName();
                if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                    return;
                }
            }
            filePath = NotificationHelper.getInstance().getContext().getFilesDir().getPath() + fileName;

            // The opened stream is cast to FileInputStream; any failure here reaches the outer
            // catch and is only printed.
            FileInputStream in = (FileInputStream) getContentResolver().openInputStream(uri);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(filePath);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Input is closed, then output is flushed and closed; a close error is only
                // printed.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads each vCard stream line by line and builds one contact message per card that has a name
     * plus at least one phone or email, with phone taking priority. A card whose name equals an
     * earlier message's text is skipped, so duplicates by name collapse to one. The numbers stored
     * in each message come from the contact manager's record for the card's first phone or email,
     * not from the card itself. The list is sent after all URIs are read, if any URI was found.
     */
    private void shareVcard(Intent intent) {
        ArrayList<ZangiMessage> zangiMessageList = new ArrayList<>();

        ArrayList<Uri> uriList = getUriListFromIntent(intent);

        for (Uri uri : uriList) {
            if (uri == null) {
                continue;
            }

            try {
                InputStream inputStream;

                inputStream = getContentResolver().openInputStream(uri);

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;

                String encoding = null;
                VCardInfo vcard = null;

                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split(":");
                    if (parts.length != 2) {
                        continue;
                    }

                    // BEGIN starts a fresh card and END discards it, so lines outside a card are
                    // ignored.
                    if (parts[0].equals("BEGIN") && parts[1].equals("VCARD")) {
                        vcard = new VCardInfo();
                    } else if (parts[0].equals("END") && parts[1].equals("VCARD")) {
                        vcard = null;
                    }

                    if (vcard == null) {
                        continue;
                    }

                    // The name comes from FN, or from ORG while no name is set yet. Parameters
                    // after ";" in the key give charset and encoding, as in
                    // "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE".
                    if (parts[0].startsWith("FN") || (parts[0].startsWith("ORG") && TextUtils.isEmpty(vcard.name))) {
                        String charset = null;
                        String[] params = parts[0].split(";");
                        for (String param : params) {
                            String[] args = param.split("=");
                            if (args.length != 2) {
                                continue;
                            }

                            if (args[0].equals("CHARSET")) {
                                charset = args[1];
                            } else if (args[0].equals("ENCODING")) {
                                encoding = args[1];
                            }
                        }

                        vcard.name = parts[1];
                        // For quoted-printable soft line breaks, each trailing "=" is dropped and
                        // the next physical line appended, until a line no longer ends in "=" or
                        // input ends. The joined text is decoded and rebuilt in the given charset,
                        // UTF-8 by default; an empty decode keeps the raw text.
                        if (encoding != null && encoding.equalsIgnoreCase("QUOTED-PRINTABLE")) {
                            while (vcard.name.endsWith("=")) {
                                vcard.name = vcard.name.substring(0, vcard.name.length() - 1);
                                line = reader.readLine();
                                if (line == null) {
                                    break;
                                }
                                vcard.name += line;
                            }

                            byte[] bytes = AppUtils.decodeQuotedPrintable(vcard.name.getBytes());
                            if (bytes != null && bytes.length != 0) {
                                vcard.name = new String(bytes, charset != null ? charset : "UTF-8");
                            }
                        }
                    } else if (parts[0].startsWith("TEL")) {
                        // Phone values are reduced by stripNonDigits, and values with nothing left
                        // are dropped.
                        String phone = AppUtils.stripNonDigits(parts[1],true);
                        if (phone.length() > 0) {
                            vcard.phones.add(phone);
                        }
                    } else if (parts[0].startsWith("EMAIL")) {
                        vcard.emails.add(parts[1]);
                    }

                    // encoding is reset after every line, so it applies only to the line whose
                    // parameters set it.
                    encoding = null;

                    // Checked after every card line, so a message is created as soon as the card
                    // has a name and a first phone. Later lines of the same card then fail the
                    // duplicate-name test.
                    if (vcard.name != null && vcard.phones != null && vcard.phones.size() > 0) {
                        boolean addMessage = true;

                        if (zangiMessageList.size() > 0) {
                            for (int i = 0; i < zangiMessageList.size(); i++) {
                                String contactName = zangiMessageList.get(i).getMsg();
                                if (contactName.equals(vcard.name)) {
                                    addMessage = false;
                                    break;
                                }
                            }
                        }

                        if (addMessage) {
                            ZangiMessage zangiMessage = new ZangiMessage();
                            zangiMessage.setMessageType(MessageType.contact);
                            zangiMessage.setMsg(vcard.name);
                            List<ContactMessageInfo> infoList = new ArrayList<>();

                            // The contact record is fetched by using the first phone as a jid.
                            List<ContactNumber> contactNumber = NotificationHelper.getInstance().getContactManager().getContactByJid(vcard.phones.get(0)).getNumbers();
                            if (contactNumber != null && contactNumber.size() > 0) {
                                for (int j = 0; j < contactNumber.size(); j++) {
                                    ContactNumber contactNumber1 = contactNumber.get(j);
                                    ContactMessageInfo contactMessageInfo = new ContactMessageInfo();
                                    contactMessageInfo.setFullNumber(contactNumber1.getFullNumber());
                                    contactMessageInfo.setNumber(contactNumber1.getNumber());
                                    contactMessageInfo.setType(contactNumber1.getLabel());
                                    contactMessageInfo.setEmail(contactNumber1.getEmail());
                                    contactMessageInfo.setZangi(contactNumber1.isInternal());
                                    infoList.add(contactMessageInfo);
                                }
                            }
                            ObjectMapper mapper = new ObjectMapper();

                            // If this throws, the per-URI catch abandons the rest of this stream
                            // and schedules finish, but the loop moves on and the list is still
                            // sent afterwards.
                            String msgInfo = mapper.writeValueAsString(infoList);
                            zangiMessage.setMsgInfo(msgInfo);
                            zangiMessageList.add(zangiMessage);
                        }
                    } else if (vcard.name != null && vcard.emails != null && vcard.emails.size() > 0) {
                        boolean addMessage = true;
                        if (zangiMessageList.size() > 0) {
                            for (int i = 0; i < zangiMessageList.size(); i++) {
                                String contactName = zangiMessageList.get(i).getMsg();
                                if (contactName.equals(vcard.name)) {
                                    addMessage = false;
                                    break;
                                }
                            }
                        }
                        if (addMessage) {
                            ZangiMessage zangiMessage = new ZangiMessage();
                            zangiMessage.setMessageType(MessageType.contact);
                            zangiMessage.setMsg(vcard.name);
                            List<ContactMessageInfo> infoList = new ArrayList<>();
                            List<ContactNumber> contactNumber = NotificationHelper.getInstance().getContactManager().getContactByJid(vcard.emails.get(0)).getNumbers();
                            if (contactNumber != null && contactNumber.size() > 0) {
                                for (int j = 0; j < contactNumber.size(); j++) {
                                    ContactNumber contactNumber1 = contactNumber.get(j);
                                    ContactMessageInfo contactMessageInfo = new ContactMessageInfo();
                                    contactMessageInfo.setFullNumber(contactNumber1.getFullNumber());
                                    contactMessageInfo.setNumber(contactNumber1.getNumber());
                                    contactMessageInfo.setType(contactNumber1.getLabel());
                                    contactMessageInfo.setEmail(contactNumber1.getEmail());
                                    contactMessageInfo.setZangi(contactNumber1.isInternal());
                                    infoList.add(contactMessageInfo);
                                }
                            }
                            ObjectMapper mapper = new ObjectMapper();

                            String msgInfo = mapper.writeValueAsString(infoList);
                            zangiMessage.setMsgInfo(msgInfo);
                            zangiMessageList.add(zangiMessage);
                        }
                    }

                }

                try {
                    reader.close();
                    inputStream.close();
                } catch (Exception e) {
                    Logger.error(TAG, "cant serialize contactInfo !!!!");
                    e.printStackTrace();
                    MainApplication.Companion.getMainHandler().postDelayed(ShareActivity.this::finish, 2000);
                }
            } catch (Exception e) {
                Logger.error(TAG, "cant serialize contactInfo !!!!");
                e.printStackTrace();
                MainApplication.Companion.getMainHandler().postDelayed(ShareActivity.this::finish, 2000);
            }
        }

        // The list is sent whenever any URI was found, even if no card qualified, so the forward
        // screen can open with an empty list.
        if (uriList.size() > 0) {
            sendFileMessagesListAfterShare(zangiMessageList);
        }
    }

    /**
     * Tries EXTRA_STREAM as a single Uri first. If reading or casting it throws, for example
     * because the extra is a list, it falls back to the list form and parses non-Uri items from
     * their string form. A missing extra can yield a list holding one null, which shareVcard
     * skips, or an empty list.
     */
    private ArrayList<Uri> getUriListFromIntent(final Intent intent) {
        final ArrayList<Uri> uris = new ArrayList<Uri>();

        try {
            // get single item first
            final Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
            uris.add(uri);
            return uris;
        } catch (final Exception e) {
            try {
                // get multiple items
                final ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                for (final Parcelable parcelable : list) {
                    Uri uri;

                    if (parcelable instanceof Uri) {
                        uri = (Uri) parcelable;
                    } else {
                        uri = Uri.parse(parcelable.toString());
                    }

                    uris.add(uri);
                }
            } catch (final Exception e1) {
                // ignore here. As this will happen if the intent does not contain the
                // extra stream
            }

            return uris;
        }
    }

    /**
     * Holds the data of one card: a name from FN or ORG, digit-only phones and raw emails in
     * reading order. Both lists start empty, never null.
     */
    private class VCardInfo {
        VCardInfo() {
            phones = new ArrayList<>();
            emails = new ArrayList<>();
        }

        String name;
        ArrayList<String> phones;
        ArrayList<String> emails;
    }
}
