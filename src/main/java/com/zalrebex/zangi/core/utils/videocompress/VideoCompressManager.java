package com.zalrebex.zangi.core.utils.videocompress;

import android.media.MediaMetadataRetriever;

import com.zalrebex.zangi.core.utils.Logger;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs video compress tasks one at a time, keyed by their id, so a transfer can cancel its own.
 */
public class VideoCompressManager {
    private static final String TAG = "VideoCompressManager";
    /** Videos taller than this are sent scaled down to it. */
    public static final int MAX_SENT_HEIGHT = 640;

    private static VideoCompressManager instance;

    /**
     * A single thread, so tasks run one after another in the order start is called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Concurrent map: cancel comes from callers while onTaskEnded runs on the executor thread.
     */
    private final Map<String, VideoCompressTask> tasks = new ConcurrentHashMap<>();
    private volatile VideoCompressTask.VideoCompressCallback compressListener;

    public static synchronized VideoCompressManager getInstance() {
        if (instance == null) instance = new VideoCompressManager();
        return instance;
    }

    /** Also told of every task's end; null stops that. */
    public void setCompressListener(VideoCompressTask.VideoCompressCallback listener) {
        compressListener = listener;
    }

    /** Reads the source video's height and sets the height it is to be sent at. */
    public void prepareTask(VideoCompressTask task, String path) {
        task.filePath = path;
        int height = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // The shorter side is taken as the height, so 1920x1080 and 1080x1920 both give 1080.
            // Missing or unparsable metadata leaves 0.
            if (w != null && h != null) height = Math.min(Integer.parseInt(w), Integer.parseInt(h));
        } catch (RuntimeException e) {
            Logger.error(TAG, "prepareTask " + path + ": " + e.getMessage());
        } finally {
            try {
                // Released even after a failure; an error from release itself is dropped so the
                // result still stands.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        task.currentStatus = height;
        // 1080 is sent at 640, 480 stays 480, and 0 (unknown) stays 0.
        task.expectedStatus = height > MAX_SENT_HEIGHT ? MAX_SENT_HEIGHT : height;
    }

    public void enqueue(VideoCompressTask task, String id) {
        task.id = id != null ? id : UUID.randomUUID().toString();
        // A second task under the same id replaces the first, which can then no longer be
        // cancelled by id.
        tasks.put(task.id, task);
    }

    /** Registers the task under its message's id (or a new one) and gives that id. */
    public String enqueueTask(VideoCompressTask task) {
        String id = task.message != null && task.message.getMsgId() != null ? task.message.getMsgId() : UUID.randomUUID().toString();
        enqueue(task, id);
        return id;
    }

    /** The task's future; it runs once start is called. */
    public Future<?> schedule(VideoCompressTask task) {
        // Only wrapped, not submitted. A FutureTask cancelled before it runs never calls run.
        return new FutureTask<Void>(task, null);
    }

    public void start(VideoCompressTask task) {
        if (task.future == null) task.future = schedule(task);
        if (task.future instanceof Runnable) executor.execute((Runnable) task.future);
    }

    public void startTask(VideoCompressTask task) {
        // Replaces any earlier future; start alone reuses an existing one.
        task.future = schedule(task);
        start(task);
    }

    public void cancel(String id) {
        if (id == null) return;
        // Removed first, so a repeated cancel with the same id does nothing.
        VideoCompressTask task = tasks.remove(id);
        if (task != null) task.cancel();
    }

    void onTaskEnded(VideoCompressTask task) {
        if (task.id != null) tasks.remove(task.id);
    }

    /** outcome: 0 finished, 1 cancelled, 2 failed. */
    void notifyListener(VideoCompressTask task, int outcome) {
        // Read once, so setting null from another thread can't slip in between the check and the
        // call.
        VideoCompressTask.VideoCompressCallback l = compressListener;
        if (l == null) return;
        if (outcome == 0) l.onFinish();
        else if (outcome == 1) l.onCancel();
        else l.onFail();
    }
}
