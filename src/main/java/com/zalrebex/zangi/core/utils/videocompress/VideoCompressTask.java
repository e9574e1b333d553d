// Stand-in for the video encoder that makes a video ready for sending: an encoder (device and codec
// work) can't run here, so this task copies a video within the sending limits and fails a larger one.
package com.zalrebex.zangi.core.utils.videocompress;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

/**
 * One video to make ready for sending, run by VideoCompressManager.
 * This build has no video encoder (it is device and codec work that isn't rebuilt here): a video
 * that prepareTask found within the sending limits is copied to the output path and finishes; a
 * larger one fails, and the callers then send the original file, as they do on any failure.
 */
public class VideoCompressTask implements Runnable {
    private static final String TAG = "VideoCompressTask";

    public interface VideoCompressCallback {
        void onFinish();

        void onCancel();

        void onFail();
    }

    public String id;
    public ZangiMessage message;
    /** The source video. */
    public String filePath;
    /** Where the sending copy goes (the message's temp file or a path in the temp folder). */
    public String outputPath;
    public String tmpFilePath;
    /** The source's height in pixels (0: unknown), and the height it is sent at. */
    public int currentStatus;
    public int expectedStatus;
    public Future<?> future;

    private VideoCompressCallback callback;
    private volatile boolean cancelled;
    private volatile boolean done;

    public void setCallback(VideoCompressCallback callback) {
        this.callback = callback;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        // Cancelled before it started: nothing runs and nothing more is reported.
        if (cancelled) return;
        // The task's own filePath wins over the message's file.
        String source = filePath != null ? filePath : message != null ? message.getFilePath() : null;
        String target = outputPath != null ? outputPath : tmpFilePath;
        if (source == null || target == null || !new File(source).isFile()) {
            fail("no source video " + source);
            return;
        }
        // The heights differ only when prepareTask chose a lower one: 1080 against 640 fails. An
        // unknown or unprepared task (0 and 0) is copied.
        if (currentStatus != expectedStatus) {
            fail("no video encoder to bring " + currentStatus + "p down to " + expectedStatus + "p");
            return;
        }
        try {
            File out = new File(target);
            // The output folder is made first, so a target in a new folder can be written.
            if (out.getParentFile() != null) out.getParentFile().mkdirs();
            // When source and target resolve to the same file, nothing is copied.
            if (!new File(source).getCanonicalPath().equals(out.getCanonicalPath())) {
                ImageFileUtils.copyFile(new File(source), out);
            }
        } catch (IOException e) {
            fail(e.getMessage());
            return;
        }
        // Cancelled during the copy: no onFinish here, since cancel has already reported onCancel.
        if (cancelled) return;
        // Marked done before the callbacks, so a cancel made from within onFinish is ignored.
        done = true;
        VideoCompressManager.getInstance().onTaskEnded(this);
        if (callback != null) callback.onFinish();
        VideoCompressManager.getInstance().notifyListener(this, 0);
    }

    private void fail(String reason) {
        Logger.error(TAG, "compress " + id + " failed: " + reason);
        done = true;
        VideoCompressManager.getInstance().onTaskEnded(this);
        if (callback != null) callback.onFail();
        VideoCompressManager.getInstance().notifyListener(this, 2);
    }

    /** Stops the task; its callback hears onCancel unless it has already ended. */
    void cancel() {
        // Ignored after the task ended or was cancelled, so onCancel is reported once at most.
        if (done || cancelled) return;
        cancelled = true;
        // false: a running copy isn't interrupted; run checks the flag after copying.
        if (future != null) future.cancel(false);
        if (callback != null) callback.onCancel();
        VideoCompressManager.getInstance().notifyListener(this, 1);
    }
}
