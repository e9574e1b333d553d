/*
 * Interface through which a transfer task reports its start, progress, result and cancellation by
 * task ID, plus a stop signal with no ID.
 */
package com.zalrebex.zangi.core.transfer.callback;

public interface TransferCallback {
    void onStart(int taskId);

    void onProgress(int taskId, long progress);

    void onComplete(int taskId, String result);

    void onCancel(int taskId);

    void onStop();
}
