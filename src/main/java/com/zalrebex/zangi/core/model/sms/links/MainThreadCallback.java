/*
 * Hands a finished fetch's link and preview bitmap, which may be null, to the task's callback when
 * run on the main thread.
 */
package com.zalrebex.zangi.core.model.sms.links;

import android.graphics.Bitmap;

class MainThreadCallback implements Runnable {
    final LinkInfoFetchTask task;
    final Bitmap bitmap;

    MainThreadCallback(LinkInfoFetchTask task, final Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        task.callback.callback(task.link, bitmap);
    }
}
