/*
 * Keeps one app-wide ProgressDialog in a static field. Each show method first dismisses whatever
 * dialog is showing, then opens a new one on the given activity and stores it, and
 * dismissProgressDialog closes it. showProgress and showCancelableProgress also skip showing while
 * the engine is in background mode, while showProgressDialog checks only that the activity exists
 * and isn't finishing.
 */
package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.zalrebex.zangi.ZangiEngine;

public class ProgressDialogHelper {

    /**
     * Keeps a reference to the last dialog, and through it to its activity, until the next show
     * replaces it; dismissing does not clear it.
     */
    private static ProgressDialog progressDialog;

    public static void showProgress(Activity activity, CharSequence title, CharSequence message, boolean indeterminate) {
        showCancelableProgress(activity, title, message, indeterminate, false, null);
    }

    public static void showCancelableProgress(Activity activity, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {
        // Returns without showing anything for a null or finishing activity, or while the engine
        // reports background mode.
        if (activity == null || activity.isFinishing() || ZangiEngine.getInstance().isBackgroundMode()) {
            return;
        }
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(activity, title, message, indeterminate, cancelable, onCancelListener);
    }

    public static void showProgressDialog(Activity activity, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        if(activity != null) {
            if(!activity.isFinishing()) {
                dismissProgressDialog();
                progressDialog = ProgressDialog.show(activity, title, message, indeterminate, cancelable);

                setProgressDialog(progressDialog);
            }
        }
    }

    private static void setProgressDialog(ProgressDialog progressDialog) {
        ProgressDialogHelper.progressDialog = progressDialog;
    }

    public static void dismissProgressDialog() {
        // The isShowing check lets repeated calls pass harmlessly, and the dismissed dialog stays
        // in the field.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
