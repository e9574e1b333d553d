/*
 * Sends an HTTP DELETE to a signed URL in the background. doInBackground passes the first three
 * parameters to HttpRequestService.getSignedUrl, opens an HTTPS connection to the returned URL and
 * returns the response status code. The result stays 0 when no signed URL is returned or any step
 * throws.
 */
package com.zalrebex.zangi.core.transfer.task;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.services.impl.SslUtils;
import com.zalrebex.zangi.core.services.impl.ZangiHostnameVerifier;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class RemoteDeleteTask extends AsyncTask<String, String, Integer> {

    @Override
    protected Integer doInBackground(String... params) {

        int result = 0;

        HttpRequestService httpService = HttpRequestService.getInstance();
        ServiceResult res = httpService.getSignedUrl(params[0], params[1], params[2], false);

        if (res != null && res.getBody() != null) {
            try {

                HttpsURLConnection urlConnection = null;

                URL url = new URL((String) res.getBody());
                // The cast requires the signed URL to be HTTPS; any other scheme throws
                // ClassCastException, which is caught below and leaves the result at 0.
                urlConnection = (HttpsURLConnection) url.openConnection();

                // The custom hostname verifier and socket factory apply only when the signed URL
                // contains the configured host name; other hosts use the platform defaults.
                if (((String) res.getBody()).contains(ZangiWrapper.getUrlByType(ApiMethod.HOST_NAME.ordinal()))) {
                    urlConnection.setHostnameVerifier(new ZangiHostnameVerifier());
                    urlConnection.setSSLSocketFactory(SslUtils.SslSocketFactoryHolder.getFactory());
                }
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("DELETE");
                urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
                // getResponseCode sends the request and waits for the reply, so this line is what
                // performs the deletion.
                result = urlConnection.getResponseCode();
            } catch (Exception e) {
                Logger.info("jdoe", "--------------->               ", e);
            }

        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Nothing reacts to the status code here.
        super.onPostExecute(result);
    }

}
