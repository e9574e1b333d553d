package com.zalrebex.zangi.core.transfer.callback;

import com.zalrebex.zangi.core.api2.Startable;
import com.zalrebex.zangi.core.transfer.FileTransferInfo;

import java.util.List;

/**
 * Controller for transfer tasks.
 * @param <T> The task type handled by this controller.
 */
public interface TransferController<T, V> extends Startable {
    /**
     * Fixed tag string, built once when the interface is initialised.
     */
    String TAG = createTag();

    static String createTag() {
        return "com.zalrebex.zangi.core.o.w.w.b";
    }

    void startTask(int taskId, TransferCallback task);

    /** Drops every callback startTask registered; the transfers themselves go on. */
    void clearCallbacks();

    void enqueueTask(T task, TransferCallback callback);

    /**
     * retry is passed through as given; its meaning is left to implementations.
     */
    void enqueueTaskWithRetry(T task, TransferCallback callback, int retry);

    boolean isCancelled(int cTaskId);

    /**
     * Callback receiving the list of transfer info values.
     */
    interface ListCallback {
        void onSuccess(List<FileTransferInfo> list);

        void onFail();
    }
}
