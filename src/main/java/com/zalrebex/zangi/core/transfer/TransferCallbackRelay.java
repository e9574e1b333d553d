/*
 * Forwards events for one transfer id to two receivers: the listener passed at enqueue time, and
 * the extra callback the manager holds for the id. Each relay owns a single-thread executor, so
 * events reach the receivers in the order they were reported. onComplete shuts the executor down,
 * after which it rejects further events.
 */
package com.zalrebex.zangi.core.transfer;

import com.zalrebex.zangi.core.transfer.callback.TransferCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferCallbackRelay implements TransferCallback {

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private TransferCallback listener;
    private BaseTransferManager manager;
    private int transferId = 0;

    /**
     * resumable is accepted but not stored. onStart is posted from the constructor, so the
     * listener hears it as soon as the relay exists.
     */
    TransferCallbackRelay(BaseTransferManager manager, TransferCallback listener, boolean resumable, int transferId) {
        this.listener = listener;
        this.manager = manager;
        this.transferId = transferId;
        onStart(transferId);
    }

    @Override
    public void onStart(int transferId) {
        executor.execute(() -> {
            if (listener != null) listener.onStart(transferId);
        });
    }

    @Override
    public void onProgress(int transferId, long bytesTransferred) {
        executor.execute(() -> {
            // Looked up per event, so a callback registered by startTask mid-transfer gets
            // progress from then on.
            TransferCallback awsCallback = manager.getAwsCallback(transferId);
            if (awsCallback != null) {
                awsCallback.onProgress(transferId, bytesTransferred);
            }
        });

        executor.execute(() -> {
            if (listener != null) listener.onProgress(transferId, bytesTransferred);
        });
    }

    @Override
    public void onComplete(int transferId, String err) {
        // a transfer cancelled before completion is reported as cancelled
        if ((manager.cancelledIds.contains(transferId))) {
            // onCancel reads the extra callback before removeCallbacks drops it. If isCancelled
            // already removed it, only the listener hears the cancel.
            onCancel(transferId);
            manager.removeCallbacks(transferId);
            executor.shutdown();
            return;
        }

        // Read before removeCallbacks below, which would remove it from the manager's map.
        TransferCallback awsCallback = manager.getAwsCallback(transferId);

        executor.execute(() -> {
            if (listener != null) listener.onComplete(transferId, err);
            if (awsCallback != null) {
                awsCallback.onComplete(transferId, err);
            }
        });
        manager.removeCallbacks(transferId);
        executor.shutdown();
    }

    @Override
    public void onCancel(int transferId) {
        TransferCallback awsCallback = manager.getAwsCallback(transferId);
        executor.execute(() -> {
            if (awsCallback != null) {
                awsCallback.onCancel(transferId);
            }
            if (listener != null) listener.onCancel(transferId);
        });
    }

    @Override
    public void onStop() {
        // A stop is reported to the listener as a cancel of this relay's own id.
        executor.execute(() -> {
            if (listener != null) listener.onCancel(this.transferId);
        });
    }
}
