/*
 * Uploads a local file with HTTP PUT to a signed URL in the background, reporting start, progress
 * percentages, completion and cancellation to a TransferCallbackRelay. Parameters 0 to 2 request
 * the signed URL, parameter 3 is returned on a 2xx reply, and parameter 4 is the file path.
 * Cancellation is polled through the registry's cancelledIds set before each 4 KB chunk.
 * onPostExecute turns a null result into onCancel and anything else into onComplete with the file
 * path.
 */
package com.zalrebex.zangi.core.transfer.task;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.transfer.BaseTransferManager;
import com.zalrebex.zangi.core.transfer.TransferCallbackRelay;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.services.impl.SslUtils;
import com.zalrebex.zangi.core.services.impl.ZangiHostnameVerifier;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UploadTask extends AsyncTask<String, String, String> {

    private static final String TAG = UploadTask.class.getCanonicalName();
    private long progress;
    private int taskId;

    private TransferCallbackRelay listener;

    private BaseTransferManager registry;
    private String filePath;

    /**
     * onStart reaches the relay from the constructor, before execute() runs.
     */
    public UploadTask(int taskId, TransferCallbackRelay listener, BaseTransferManager registry) {
        this.taskId = taskId;
        this.listener = listener;
        this.registry = registry;
        notifyStarted(taskId);
    }

    private void notifyStarted(int taskId) {
        listener.onStart(taskId);
    }

    /**
     * Receives a percentage computed in doInBackground, not a byte count.
     */
    private void updateProgress(long loaded) {
        progress = loaded;

        if (registry.cancelledIds.contains(taskId)) {
            listener.onCancel(taskId);
            taskId = 0;
        }
        listener.onProgress(taskId, progress);
    }

    @Override
    protected String doInBackground(String... params) {

        HttpRequestService httpService = HttpRequestService.getInstance();
        ServiceResult res = httpService.getSignedUrl(params[0], params[1], params[2], false);

        // Stored before the signed URL check so onPostExecute can report the path on success.
        this.filePath = params[4];

        if (res != null && res.getBody() != null) {
            File file = new File(params[4]);

            try {
                long lenghtOfFile = file.length();
                FileInputStream fis = new FileInputStream(file);
                HttpsURLConnection urlConnection = null;

                URL url = new URL((String) res.getBody());
                urlConnection = (HttpsURLConnection) url.openConnection();

                urlConnection.setDoOutput(true);

                if (((String) res.getBody()).contains(ZangiWrapper.getUrlByType(ApiMethod.HOST_NAME.ordinal()))) {
                    urlConnection.setHostnameVerifier(new ZangiHostnameVerifier());
                    urlConnection.setSSLSocketFactory(SslUtils.SslSocketFactoryHolder.getFactory());
                }
                urlConnection.setRequestMethod("PUT");
                // The request body length is fixed to the file size cast to int, so the connection
                // expects exactly that many bytes.
                urlConnection.setFixedLengthStreamingMode((int) lenghtOfFile);
                urlConnection.setRequestProperty("Content-Type", "application/octet-stream");

                OutputStream out = urlConnection.getOutputStream();

                byte[] buffer = new byte[4096];
                int len;
                long total = 0;

                // The first read happens before the loop. An empty file returns -1 at once, so the
                // loop and its division by the file length never run.
                len = fis.read(buffer, 0, 4096);
                try {
                    while (len > 0) {
                        if (registry.cancelledIds.contains(taskId)) {
                            listener.onCancel(taskId);
                            // Returning from inside the try still runs the finally block, which
                            // closes the file stream.
                            return null;
                        }
                        total += len;

                        // For a 10000-byte file, the first chunk gives 4096 * 100 / 10000 = 40 and
                        // the second gives 8192 * 100 / 10000 = 81. Progress is reported before
                        // the chunk is written.
                        updateProgress((total) * 100 / lenghtOfFile);

                        out.write(buffer, 0, len);
                        len = fis.read(buffer, 0, 4096);
                    }

                    out.flush();
                } catch (Exception e) {
                    // A read or write failure ends the upload with null, after the finally block
                    // closes the file.
                    return null;
                } finally {
                    fis.close();
                }

                // Only a 2xx response code returns params[3]; only HTTP 200 publishes "100".
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    publishProgress("100");
                }

                // HttpURLConnection keeps the response, so this second getResponseCode call does
                // not repeat the request.
                return urlConnection.getResponseCode() / 100 == 2 ? params[3] : null;
            } catch (Exception e) {
                // upload failed; reported as cancelled in onPostExecute
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Null stands for cancellation, a missing signed URL and any failure alike.
        if (result == null) {
            listener.onCancel(taskId);
        } else {
            listener.onComplete(taskId, this.filePath);
        }
    }
}
