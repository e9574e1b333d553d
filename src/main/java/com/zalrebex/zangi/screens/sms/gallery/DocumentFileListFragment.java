/*
 * Finds document-like files on external storage, lists them, and sends a tapped one to the current
 * conversation before closing the screen. onCreateView wires the click handler and calls
 * loadDocuments, whose worker thread runs startTakePhoto. That method walks the storage root,
 * recursing through scanDirectory, while collectIfDocument appends each match to the shared
 * fileInfos list. The result goes into a new adapter on the main thread, where the progress dialog
 * is also dismissed. sendFile stores and sends the message, then adds it to the open chat screen
 * if there is one.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.adapter.DocumentListAdapter;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.FileWorker.FileTransferModel;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.core.FileWorker.FileTransferModelParametrs;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.BaseScreen;
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryCallback;
import com.zalrebex.zangi.utils.ProgressDialogHelper;

import java.io.File;
import java.util.ArrayList;

public class DocumentFileListFragment extends BaseScreen {

    private static final String TAG = DocumentFileListFragment.class.getCanonicalName();
    /**
     * Set by the instance initializer below to the external storage root plus a trailing slash,
     * before any constructor body runs.
     */
    final String _PATH;
    private DocumentListAdapter adapter;
    private ListView listView;
    private GalleryCallback callback;
    /**
     * Written by the scan on the loading thread: startTakePhoto replaces it with a fresh list each
     * time, and collectIfDocument appends to whichever list is current.
     */
    private ArrayList<ZangiFileInfo> fileInfos = new ArrayList<ZangiFileInfo>();
    /**
     * Matched with a case-sensitive endsWith on the file name, in this order, so "Report.PDF" is
     * not collected.
     */
    private String[] extensions = {".docx", ".doc", ".rtf", ".pdf", ".csv", ".txt",
            ".pptx", ".ppt", ".xls", ".xlsx", ".apk", ".dmg", ".exe", ".zip", "rar"};
    private Handler handler = new Handler(Looper.getMainLooper());

    {
        _PATH = Environment.getExternalStorageDirectory().getPath() + "/";
    }

    /**
     * Walks external storage and collects matches into a new fileInfos list, which it returns;
     * a list handed out by an earlier call is left untouched.
     */
    public ArrayList<ZangiFileInfo> startTakePhoto() {
        fileInfos = new ArrayList<ZangiFileInfo>();
        System.out.println(_PATH);
        if (_PATH != null) {
            File root = new File(_PATH);
            // listFiles returns null when the root can't be read, in which case the returned list
            // stays empty.
            File[] list = root.listFiles();
            if (list != null && list.length > 0) {
                for (File file : list) {
                    System.out.println(file.getAbsolutePath());
                    if (file.isDirectory()) {
                        // Dot-named directories are skipped only at this top level; scanDirectory
                        // recurses into every subdirectory, hidden or not.
                        if (!file.getName().startsWith(".")) {
                            scanDirectory(file);
                        }
                    } else {
                        collectIfDocument(file);
                    }
                }
            }
        }
        return fileInfos;
    }

    /**
     * Returns the callback from setCallback, which is null until that call.
     */
    public GalleryCallback startRecordVideo() {
        return callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.block_contact_list_fragment, null);
        listView = (ListView) convertView.findViewById(R.id.blocked_contact_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 314572800 is 300 × 1024 × 1024 bytes, so a file of exactly that size gets the
                // too-big toast while one of 314572799 bytes is sent. The size is the File.length
                // value taken at scan time.
                ZangiFileInfo itemDetails = (ZangiFileInfo) adapter.getItem(position);
                // files of 300 MB and more are not sent
                if(itemDetails.getFileSize()<314572800L){
                    sendFile(itemDetails);
                    closeScreen();
                }else{
                    showToast(getString(R.string.file_size_is_too_big));
                }
            }
        });
        // Runs in the background, so the list is still empty when the view is returned.
        loadDocuments();
        if(startRecordVideo()!=null){
            startRecordVideo().setActionBarTitle(R.string.file_title);
            startRecordVideo().setBottomSelectionViewVisibility(false);
        }
        return convertView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void loadDocuments() {
        new Thread(new Runnable() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        ProgressDialogHelper.showCancelableProgress(getActivity(), "", "Loading...", true, true, cancelListener);
                    }
                });
                final ArrayList<ZangiFileInfo> infos = startTakePhoto();
                // If the fragment lost its activity during the scan, the result is dropped and no
                // adapter is posted.
                if (getActivity() == null || DocumentFileListFragment.this == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(adapter = new DocumentListAdapter(getActivity(), infos));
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

    /**
     * Depth-first walk; a null directory, or one whose listFiles yields null or nothing,
     * contributes no entries.
     */
    private void scanDirectory(File directory) {
        if (directory != null) {
            File[] list = directory.listFiles();
            if (list != null && list.length > 0) {
                for (File file : list) {
                    if (file.isDirectory()) {
                        scanDirectory(file);
                    } else {
                        collectIfDocument(file);
                    }
                }
            }
        }
    }

    private void sendFile(ZangiFileInfo info) {
        Conversation chatData = getInviteManager().getCurrentConversation();
        // Without a current conversation only an error is logged, but the click handler still
        // closes the screen.
        if (chatData == null) {
            Logger.error(TAG, "chatData is null !!!!!!!!!!!!!!!!!");
            return;
        }
        FileTransferModelParametrs msgTrnfObj = new FileTransferModelParametrs();
        msgTrnfObj.setFileType(info.getFileType());
        msgTrnfObj.setFileUrl(info.getFilePath());
        msgTrnfObj.setFileName(info.getFileName());
        msgTrnfObj.setFileSize(info.getFileSize());
        FileTransferModel model = new FileTransferModel();
        model.setFileParametrs(msgTrnfObj);
        model.setConversationId(chatData.getConversationId());
        model.createMessageToDBAndSendFile();
        // the stored message shows in the open chat, as a typed text does
        ZangiMessage message = Engine.getInstance().getTransportService().getMessageByMsgId(model.getMsgId());
        // The conversation screen is held through a reference object that may be absent or already
        // cleared, so both levels are checked before use.
        ConversationFragment chat = ChatScreenManager.INSTANCE.getConversationScreenRef() == null ? null : ChatScreenManager.INSTANCE.getConversationScreenRef().get();
        if (message != null && chat != null) chat.addMessage(message, true);
    }

    /**
     * Adds at most one entry per file, because the first matching extension builds it and returns.
     * The name splits at the last dot: "report.final.pdf" gives name "report.final" and type
     * "pdf", while a file named just ".pdf" (index 0) keeps the whole name and an empty type.
     */
    private void collectIfDocument(File file) {
        for (String ext : extensions) {
            if (file.getName().endsWith(ext)) {
                ZangiFileInfo info = new ZangiFileInfo();
                String fileFullName = file.getName();
                int index = fileFullName.lastIndexOf(".");
                if (index > 0) {
                    String fName = fileFullName.substring(0, index);
                    String fType = fileFullName.substring(index + 1);
                    info.setFileName(fName);
                    info.setFilePath(file.getPath());
                    info.setFileSize(file.length());
                    info.setFileType(fType);
                } else {
                    info.setFileName(fileFullName);
                    info.setFilePath(file.getPath());
                    info.setFileSize(file.length());
                    info.setFileType("");
                }
                fileInfos.add(info);
                return;
            }
        }
    }

    /**
     * Must be called before onCreateView, or the action bar title and bottom bar are not set.
     */
    public void setCallback(GalleryCallback callback) {
        this.callback = callback;
    }
}
