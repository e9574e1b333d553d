/*
 * Shows the device's music tracks from the external media store in a list and, when one is tapped,
 * sends it as a file message to the current conversation and closes the screen. onCreateView wires
 * the click handler and starts startRecordVideo, which queries the store on a worker thread while
 * a cancelable progress dialog shows. When the query finishes, that method posts the new adapter
 * back through the main-thread handler. A tap under the size limit goes to sendFile, which turns
 * the item into transfer parameters with buildTransferParams. The gallery callback must be set
 * through setCallback before the view is created, or the title and bottom bar are left unchanged.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.MediaColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.adapter.AudioFileListAdapter;
import com.zalrebex.zangi.core.FileWorker.FileTransferModel;
import com.zalrebex.zangi.core.FileWorker.FileTransferModelParametrs;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.items.ItemDetails;
import com.zalrebex.zangi.screens.BaseScreen;
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryCallback;
import com.zalrebex.zangi.utils.ProgressDialogHelper;

import java.util.ArrayList;
import java.util.List;

public class AudioFileListFragment extends BaseScreen {

    private static final String TAG = AudioFileListFragment.class.getCanonicalName();
    private AudioFileListAdapter adapter;
    private ListView listView;
    private GalleryCallback callback;
    /**
     * Bound to the main looper, so runnables posted from the loading thread touch the dialog and
     * the list on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns the callback stored by setCallback, which stays null until that call; onCreateView
     * checks for null before using it.
     */
    public GalleryCallback startTakePhoto() {
        return callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.audio_file_list_fragment, null);
        listView = (ListView) convertView.findViewById(R.id.audio_file_list);
        // The limit is 209715200 = 200 × 1024 × 1024 bytes, compared against the item's text,
        // which holds the SIZE column; a size that is null or not a number makes Long.valueOf
        // throw. Clicks can only arrive once the adapter has been set on the main thread, since
        // the list has no rows before that.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // files of 200 MB and more are not sent
                if(Long.valueOf(((ItemDetails) adapter.getItem(position)).getText())< 209715200L){
                    sendFile((ItemDetails) adapter.getItem(position));
                    closeScreen();
                }else{
                    showToast("File is too big");
                }
            }
        });
        // Loading runs asynchronously, so the view is returned before any items exist.
        startRecordVideo();
        if(startTakePhoto()!=null){
            startTakePhoto().setActionBarTitle(R.string.audio_title);
            startTakePhoto().setBottomSelectionViewVisibility(false);
        }
        return convertView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startRecordVideo() {
        new Thread(new Runnable() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Cancelling the dialog runs cancelListener, which closes the screen.
                        ProgressDialogHelper.showCancelableProgress(getActivity(), "", "Loading...", true, true, cancelListener);
                    }
                });
                String[] columns = new String[]{MediaColumns._ID, Audio.AudioColumns.ARTIST, MediaColumns.TITLE, MediaColumns.DATA, MediaColumns.DISPLAY_NAME, Audio.AudioColumns.DURATION, MediaColumns.SIZE};
                // Only rows flagged as music are kept, with no sort order given; managedQuery
                // leaves the cursor's lifecycle to the activity.
                final Cursor cursor = getActivity().managedQuery(Media.EXTERNAL_CONTENT_URI, columns, Audio.Media.IS_MUSIC + " != 0", null, null);
                final List<ItemDetails> items = new ArrayList<ItemDetails>();
                while (cursor.moveToNext()) {
                    ItemDetails d = new ItemDetails();
                    // Columns are stored by index into setters whose names don't match them: _ID
                    // into title, ARTIST into subtitle, TITLE into url, DATA (the file path) into
                    // imagePath, DISPLAY_NAME into date, DURATION into label and SIZE into text.
                    // buildTransferParams and the click handler read the values back from these
                    // same fields.
                    d.setTitle(cursor.getString(0));
                    d.setSubtitle(cursor.getString(1));
                    d.setUrl(cursor.getString(2));
                    d.setImagePath(cursor.getString(3));
                    d.setDate(cursor.getString(4));
                    d.setLabel(cursor.getString(5));
                    d.setText(cursor.getString(6));
                    items.add(d);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter field is assigned only here, on the UI thread, and the click
                        // handler reads it from there.
                        listView.setAdapter(adapter = new AudioFileListAdapter(getActivity(), items));
                        ProgressDialogHelper.dismissProgressDialog();
                    }
                });
            }
        }).start();
    }

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            closeScreen();
        }
    };

    private void sendFile(ItemDetails item) {
        // With no current conversation nothing is sent and only an error is logged, yet the click
        // handler still closes the screen afterwards.
        Conversation chatData = getInviteManager().getCurrentConversation();
        if (chatData == null) {
            Logger.error(TAG, "chatData is null !!!!!!!!!!!!!!!!!");
            return;
        }
        FileTransferModelParametrs msgTrnfObj = buildTransferParams(item);
        FileTransferModel model = new FileTransferModel();
        model.setFileParametrs(msgTrnfObj);
        model.setConversationId(chatData.getConversationId());
        model.createMessageToDBAndSendFile();
    }

    private FileTransferModelParametrs buildTransferParams(ItemDetails item) {
        String fileFullName = item.getDate();
        FileTransferModelParametrs obj = new FileTransferModelParametrs();
        obj.setFileName(fileFullName);
        // Splits the display name at its last dot: "song.mp3" gives name "song" and type "mp3",
        // while "track" (index -1) or ".hidden" (index 0) keep the whole name with an empty type.
        // Both branches overwrite the name set above.
        int index = fileFullName.lastIndexOf(".");
        if (index > 0) {
            String fName = fileFullName.substring(0, index);
            String fType = fileFullName.substring(index + 1);
            obj.setFileName(fName);
            obj.setFileUrl(item.getImagePath());
            obj.setFileSize(Long.valueOf(item.getText()));
            obj.setFileType(fType);
        } else {
            obj.setFileName(fileFullName);
            obj.setFileUrl(item.getImagePath());
            obj.setFileSize(Long.valueOf(item.getText()));
            obj.setFileType("");
        }
        return obj;
    }

    public void setCallback(GalleryCallback callback) {
        this.callback = callback;
    }
}
