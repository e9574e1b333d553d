/*
 * Downloads one file in the background. doInBackground asks HttpRequestService for a signed URL
 * and streams its body into a local path in 1 KB reads. Start is reported to the TransferCallback,
 * and progress and cancellation go to both the callback and the TransferCallbackRelay.
 * Cancellation is polled through the registry's cancelledIds set between reads. onPostExecute then
 * turns the returned value into completion with the file path, or into cancellation.
 */
package com.zalrebex.zangi.core.transfer.task;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.transfer.BaseTransferManager;
import com.zalrebex.zangi.core.transfer.TransferCallbackRelay;
import com.zalrebex.zangi.core.transfer.callback.TransferCallback;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.Logger;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<String, String, String> {

    private TransferCallback callback;

    private Long progress;
    private int taskId;

    private TransferCallbackRelay listener;

    private String filePath;
    private BaseTransferManager registry;

    /**
     * onStart fires on the constructing thread, before execute() runs, so the callback must
     * already be non-null when the task is built.
     */
    public DownloadTask(int taskId, TransferCallback callback, TransferCallbackRelay listener, BaseTransferManager registry) {
        this.callback = callback;
        this.listener = listener;
        this.taskId = taskId;
        this.registry = registry;
        notifyStarted(taskId);
    }


    private void notifyStarted(int taskId) {
        callback.onStart(this.taskId);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Receives a percentage computed by downloadFile, not a byte count, and forwards it to both
     * listeners after checking the shared cancelled set.
     */
    private void updateProgress(long loaded) {
        progress = loaded;

        if (registry.cancelledIds.contains(taskId)) {
            callback.onCancel(taskId);
            listener.onCancel(taskId);
        }
        callback.onProgress(taskId, progress);
        listener.onProgress(taskId, (long) Math.ceil(progress));
    }

    @Override
    protected String doInBackground(String... params) {
        // Expects five parameters in this order: endpoint, chat room, profile ID, the ID to return
        // on success, and the target file path. The attempt counter starts at 0.
        return downloadFile(params[0], params[1], params[2], params[3], params[4], 0);
    }

    /**
     * Returns quadID once the whole body is written. Returns null when no signed URL comes back,
     * the task is cancelled, or every attempt fails. Each attempt requests a fresh signed URL.
     */
    String downloadFile(String amazonEndpoint, String amazonChatRoom, String profileID, String quadID, String filePath, int i) {
        HttpRequestService httpService = HttpRequestService.getInstance();
        ServiceResult res = httpService.getSignedUrl(amazonEndpoint, amazonChatRoom, profileID, false);

        this.filePath = filePath;
        if (res != null && res.getBody() != null) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL((String) res.getBody());
                URLConnection conection = url.openConnection();
                conection.connect();
                Logger.info("Amazon", "Downloaded url -> " + (String) res.getBody());
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                output = new FileOutputStream(this.filePath);

                // The content length comes from the first connection, while the bytes come from a
                // second stream opened on the same URL. The 1 KB buffer is filled from an 8 KB
                // buffered stream.
                byte data[] = new byte[1024];

                long total = 0;

                int count;
                while ((count = input.read(data)) != -1) {
                    // Checked before each chunk is counted or written. The streams are closed
                    // first so the partial file can be deleted, and the null return then reaches
                    // onPostExecute.
                    if (registry.cancelledIds.contains(taskId)) {
                        closeQuietly(output);
                        closeQuietly(input);
                        new File(this.filePath).delete();
                        callback.onCancel(taskId);
                        listener.onCancel(taskId);
                        return null;
                    }

                    // Progress is reported before the chunk is written. For example, after three
                    // 1024-byte reads from a 4096-byte body, total is 3072 and the reported value
                    // is 3072 * 100 / 4096 = 75.
                    total += count;
                    // publishing the progress....

                    updateProgress(total * 100 / lenghtOfFile);

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                return quadID;
            } catch (Exception e) {
                closeQuietly(output);
                closeQuietly(input);
                if (e.getMessage() != null) {
                    Logger.error("Amazon", "Error -> " + e.getMessage() + "index -> " + i);
                } else {
                    Logger.error("Amazon", "Error -> e.getMessage() is null");
                }

                // retry up to two more times
                if (i < 2) {
                    // Retries with the counter incremented. Attempts run with i = 0, 1 and 2,
                    // three in all, and a third failure falls through to return null.
                    return downloadFile(amazonEndpoint, amazonChatRoom, profileID, quadID, filePath, ++i);
                }
            }
        }
        return null;
    }

    /**
     * Accepts null because an exception can occur before a stream is opened. Close errors are
     * swallowed so cleanup never replaces the original failure or return value.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Null covers cancellation, a missing signed URL and exhausted retries alike. Success
        // reports the local file path, not the returned quadID.
        if (result == null) {
            listener.onCancel(taskId);
        } else {
            listener.onComplete(taskId, this.filePath);
        }
    }
}
