package com.zalrebex.zangi.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.enummap.MessageContentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Where received files, images, thumbnails and profile pictures are kept, once MainApp has set the root. */
@RunWith(RobolectricTestRunner.class)
public class StoragePathsTest {

    /**
     * A message with only the fields these paths are built from: id, type and direction.
     */
    private static ZangiMessage message(String msgId, MessageType type, boolean incoming) {
        ZangiMessage m = new ZangiMessage();
        m.setMsgId(msgId);
        m.setMessageType(type);
        m.setIncoming(incoming);
        return m;
    }

    /**
     * An incoming file message. Its name and type are joined with a dot, so "report" and "pdf"
     * give "report.pdf".
     */
    private static ZangiMessage receivedFile(String name, String type) {
        ZangiMessage m = message("f1", MessageType.file, true);
        ZangiFileInfo info = new ZangiFileInfo();
        info.setFileName(name);
        info.setFileType(type);
        m.setZangiFileInfo(info);
        return m;
    }

    /**
     * Creates an empty file, making its folders first. It fails if the file already exists, so
     * each test uses names no other test creates.
     */
    private static void touch(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        assertTrue(f.createNewFile());
    }

    @Test
    public void aReceivedFileKeepsItsNameInTheVisibleFolderUnlessOnlyTheHiddenOneHasIt() throws Exception {
        String visible = StoragePaths.INSTANCE.incomingDirValue();
        String hidden = StoragePaths.INSTANCE.incomingDirHiddenValue();
        // The visible incoming folder lies under the app's root folder.
        assertTrue(visible.startsWith(StoragePaths.INSTANCE.zangiDirValue()));

        assertEquals(visible + "report.pdf", receivedFile("report", "pdf").getFilePath());

        // When the file exists only in the hidden folder, the path points there instead of to the
        // default visible one.
        touch(hidden + "old.txt");
        assertEquals(hidden + "old.txt", receivedFile("old", "txt").getFilePath());
    }

    @Test
    public void aReceivedFileNameCannotLeadOutOfTheIncomingFolder() {
        // A name with ".." segments gives an empty path, not one outside the incoming folder.
        assertEquals("", receivedFile("../../shared_prefs/x", "xml").getFilePath());
    }

    @Test
    public void anImageIsSavedInTheHiddenFolderByItsMessageIdAndFoundWhereItIs() throws Exception {
        String hidden = StoragePaths.INSTANCE.incomingDirHiddenValue();
        String visible = StoragePaths.INSTANCE.incomingDirValue();

        // An image is named by its message id plus ".jpg", and goes to the hidden folder while no
        // file exists yet.
        String saved = message("m1", MessageType.image, true).getFilePath();
        assertEquals(hidden + "m1.jpg", saved);
        touch(saved);
        assertEquals(saved, StoragePaths.INSTANCE.getMessagePath(message("m1", MessageType.image, true)));

        // Once the image is in the visible folder, getFilePath and getMessagePath both return that
        // file.
        touch(visible + "m2.jpg");
        assertEquals(visible + "m2.jpg", message("m2", MessageType.image, true).getFilePath());
        assertEquals(visible + "m2.jpg", StoragePaths.INSTANCE.getMessagePath(message("m2", MessageType.image, true)));
    }

    @Test
    public void aThumbnailGoesToTheTempFolderUnderTheMessageId() {
        ZangiMessage m = message("m3", MessageType.video, true);
        m.setFrom("37477123456");

        // The sender's number plays no part in the thumbnail path; only the message id does.
        assertEquals(StoragePaths.INSTANCE.tempDirValue() + "m3.jpg", m.getThumbPath());
    }

    @Test
    public void aProfilePictureIsKeptUnderItsOwnersNumber() {
        String hidden = StoragePaths.INSTANCE.incomingDirHiddenValue();

        // The thumbnail keeps the owner's folder but its extension becomes ".JPEG". The full image
        // keeps the name as given, and a null name gives "".
        assertEquals(hidden + "37477123456/photo.JPEG",
                StoragePaths.INSTANCE.getPath("37477123456/photo.jpg", MessageContentType.profileThumb));
        assertEquals(hidden + "37477123456/photo.jpg",
                StoragePaths.INSTANCE.getPath("37477123456/photo.jpg", MessageContentType.profileImages));
        assertEquals("", StoragePaths.INSTANCE.getPath(null, MessageContentType.profileThumb));
    }
}
