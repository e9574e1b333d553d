/*
 * Turns a key into file transfers and keeps callbacks for each transfer. A subclass's
 * buildTransferInfos produces a list of FileTransferInfo. For each entry with a local file, the
 * manager draws a transfer id, stores a TransferCallbackRelay under it and launches an UploadTask
 * or DownloadTask given that relay. A second callback per id can be attached later through
 * startTask, and the relay looks it up on each event through getAwsCallback. isCancelled records
 * ids in cancelledIds, which the relay checks on completion, and removeCallbacks drops both map
 * entries once a transfer ends.
 */
package com.zalrebex.zangi.core.transfer;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.transfer.callback.TransferController;
import com.zalrebex.zangi.core.transfer.task.DownloadTask;
import com.zalrebex.zangi.core.transfer.task.RemoteDeleteTask;
import com.zalrebex.zangi.core.transfer.task.UploadTask;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseTransferManager<T, V> implements TransferController<T, V> {

    /**
     * Relays keyed by transfer id. An entry lives from enqueue until the relay's onComplete calls
     * removeCallbacks or isCancelled removes it.
     */
    private final Map<Integer, TransferCallbackRelay> transfers = new ConcurrentHashMap<>();
    /**
     * Extra callbacks registered by startTask, keyed by the boxed int transfer id so that the
     * Integer lookups in get and remove match.
     */
    private final Map<Object, TransferCallback> awsCallbacks = new ConcurrentHashMap<>();
    /**
     * Ids passed to isCancelled. Nothing here clears them, so a relay completing with one of these
     * ids reports a cancel instead of a completion.
     */
    public List<Integer> cancelledIds = Collections.synchronizedList(new ArrayList<>());

    /**
     * Runs download tasks and startTask registrations. Core size is 10, and threads above that are
     * added only when the queue refuses a task. Idle extra threads end after 100 ms. On 8
     * processors the maximum is max(10, 8*2-1) = 15.
     */
    private ExecutorService callbackExecutor = new ThreadPoolExecutor(10,
            Math.max(10, Runtime.getRuntime().availableProcessors() * 2 - 1),
            100, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), (runnable) -> {
        Thread thread = new Thread(runnable, "AWS CALLBACK ThreadExecutor");
        thread.setPriority(5);
        return thread;
    });

    protected BaseTransferManager() {
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * Starts a remote delete on the shared AsyncTask pool and returns at once. The task gets the
     * bucket, the verb "delete" and the object key, in that order.
     */
    public void deleteFile(String bucketName, String objKey) {
        RemoteDeleteTask remoteDeleteTask = new RemoteDeleteTask();
        remoteDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{bucketName, "delete", objKey});
    }


    /**
     * Marks the id cancelled, drops its relay and extra callback, and always returns true. With
     * the extra callback gone, a later cancel report from the relay reaches only the listener it
     * was built with.
     */
    @Override
    public boolean isCancelled(int id) {
        cancelledIds.add(id);
        transfers.remove(id);
        awsCallbacks.remove(id);
        return true;
    }

    public TransferCallback getAwsCallback(int id) {
        return awsCallbacks.get(id);
    }

    @Override
    public void clearCallbacks() {
        awsCallbacks.clear();
    }

    /**
     * Each entry is checked with containsKey and then get, so the debug log runs only if another
     * thread removed the entry between the two calls.
     */
    public void removeCallbacks(int id) {
        if (transfers.containsKey(id)) {
            TransferCallbackRelay cb = transfers.get(id);
            if (cb != null) transfers.remove(id);
            else
                Logger.debug(TransferController.TAG, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ NOT containsKey _transferId = " + id);
        }

        if (awsCallbacks.containsKey(id)) {
            TransferCallback cb = awsCallbacks.get(id);
            if (cb != null) awsCallbacks.remove(id);
            else
                Logger.debug(TransferController.TAG, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ NOT containsKey _transferId = " + id);

        }
    }

    @Override
    public void enqueueTaskWithRetry(T key, final TransferCallback callback, int retryCount) {

        buildTransferInfos(key, false, new ListCallback() {
            @Override
            public void onSuccess(List<FileTransferInfo> fileTransferInfos) {
                for (FileTransferInfo info : fileTransferInfos) {
                    if (info != null) {
                        if (info.getLocalFile() != null) {
                            // Ids fall in 1000 to 9000999, since nextInt(9000000) returns 0 to
                            // 8999999.
                            int transferId = new Random().nextInt(9000000) + 1000;
                            // The relay constructor already posts onStart to the callback, so the
                            // callback sees one onStart per file launched.
                            transfers.put(transferId, new TransferCallbackRelay(BaseTransferManager.this, callback, false, transferId));
                            UploadTask uploadTask = new UploadTask(transferId, transfers.get(transferId), BaseTransferManager.this);
                            // Task arguments: bucket, "PUT", object key, file name, absolute path,
                            // and the retry count as text.
                            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{info.getBucket(), "PUT", info.getObjectKey(), info.getLocalFile().getName(),
                                    info.getLocalFile().getAbsolutePath(), String.valueOf(retryCount)});

                        } else {
                            Logger.error(TransferController.TAG, " _FILE_TRANS_LOG_TAG_ upload().onError NULL FileTransferInfo id = " + keyOf(key));
                            if (callback != null) {
                                callback.onStop();
                            }
                        }
                    } else {
                        Logger.error(TransferController.TAG, " _FILE_TRANS_LOG_TAG_ upload().onError NULL FileTransferInfo id = " + keyOf(key));
                        if (callback != null) {
                            callback.onStop();
                        }
                    }
                }
            }

            @Override
            public void onFail() {
                if (callback != null) {
                    callback.onStop();
                }

                Logger.error(TransferController.TAG, "upload() Can not fetch Transfer info ");
            }
        });
    }

    @Override
    public void enqueueTask(T key, final TransferCallback callback) {
        buildTransferInfos(key, true, new ListCallback() {
            @Override
            public void onSuccess(List<FileTransferInfo> fileTransferInfos) {

                if (fileTransferInfos != null) {

                    for (FileTransferInfo info : fileTransferInfos) {

                        if (info != null) {
                            if (info.getLocalFile() != null) {
                                int transferId = new Random().nextInt(9000000) + 1000;
                                transfers.put(transferId, new TransferCallbackRelay(BaseTransferManager.this, callback, false, transferId));
                                // The raw callback and the relay are both handed to the task. The
                                // last argument is keyOf(key) as text.
                                DownloadTask downloadTask = new DownloadTask(transferId, callback, transfers.get(transferId), BaseTransferManager.this);
                                downloadTask.executeOnExecutor(callbackExecutor, new String[]{info.getBucket(), "GET", info.getObjectKey(), info.getLocalFile().getName(), info.getLocalFile().getAbsolutePath(), String.valueOf(keyOf(key))});
                            } else {
                                if (callback != null) {
                                    callback.onStop();
                                }
                            }

                        } else {
                            if (callback != null) {
                                callback.onStop();
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onStop();
                    }
                }
            }

            @Override
            public void onFail() {
                Logger.info(TransferController.TAG, "onFail");
                if (callback != null) {
                    callback.onStop();
                }
            }
        });
    }

    @Override
    public void startTask(int transferId, TransferCallback awsCallback) {
        callbackExecutor.execute(() -> {
            long st = System.currentTimeMillis();
            TransferCallbackRelay transferListenerRelay = transfers.get(transferId);
            if (transferListenerRelay != null) {
                awsCallbacks.put(transferId, awsCallback);
                Logger.info(TransferController.TAG, " _FILE_TRANS_LOG_TAG_ _registerAwsCallback_ registerAwsCallback ");
            } else
                Logger.debug(TransferController.TAG, " _FILE_TRANS_LOG_TAG_ _registerAwsCallback_ NOT containsKey ");
            long dur = System.currentTimeMillis() - st;
            Logger.debug(TransferController.TAG, "AWS_ADAPTER_DURATIO = " + dur + "  registerAwsCallback ");
        });

    }

    /**
     * Value used in log lines and as the last download task argument.
     */
    public abstract V keyOf(T key);

    /**
     * The implementations here build the list off the calling thread and deliver it through
     * callback.onSuccess.
     */
    public abstract void buildTransferInfos(T key, boolean download, ListCallback callback);


}
