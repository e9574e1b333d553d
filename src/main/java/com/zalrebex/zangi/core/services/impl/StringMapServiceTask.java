package com.zalrebex.zangi.core.services.impl;

import android.os.AsyncTask;

import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.util.Map;

/**
 * Its result type is a ServiceResult wrapping a String-to-String map.
 */
class StringMapServiceTask extends AsyncTask<Void, Void, ServiceResult<Map<String, String>>> {

    // Has no implementation of its own; calling it fails.
    @Override
    protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
        // Any execute() call ends in AbstractMethodError on the background thread.
        throw new AbstractMethodError();
    }

}
