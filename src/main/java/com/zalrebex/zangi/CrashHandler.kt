/*
 * Wraps the uncaught-exception handler that was installed earlier. It logs the throwable, its
 * message and one line per stack frame, releases the audio tracks and posts a CRASH notification
 * before passing the exception on.
 */
package com.zalrebex.zangi

import com.zalrebex.zangi.core.managers.AudioRecordManager
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter

class CrashHandler(private val defaultHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread?, throwable: Throwable) {
        Logger.error(MainApplication.tag, "\n!!!!!!!!!!Crash!!!!!!!!!\n")

        Logger.error(MainApplication.tag, throwable.toString())
        Logger.error(MainApplication.tag, throwable.message)

        for (i in throwable.stackTrace) {
            Logger.error(
                MainApplication.tag,
                i.className + " " + i.methodName + " " + i.lineNumber + "\n"
            )
        }

        AudioRecordManager.releaseAudioTracks()
        NotificationCenter.postNotification(NotificationCenter.NotificationId.CRASH, null)
        // Forwarding comes last so the usual crash handling still runs after the cleanup above;
        // the wrapped handler must be non-null here.
        defaultHandler!!.uncaughtException(thread, throwable)
    }
}
