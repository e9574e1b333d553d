/*
 * Repeating task that ends a typing burst once no keystroke has been seen for 5 seconds.
 */
package com.zalrebex.zangi.screens.sms;

import java.util.TimerTask;

class TypingTimerTask extends TimerTask {
    final TypingTextWatcher textWatcher;

    TypingTimerTask(TypingTextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    @Override
    public void run() {
        // Only an active burst whose last keystroke is at least 5000 ms old is reset to -1.
        if (textWatcher.lastTypingTime > 0) {
            if ((System.currentTimeMillis() - textWatcher.lastTypingTime) >= 5000) {
                textWatcher.fragment.conversation.isGroup();
                this.textWatcher.lastTypingTime = -1;
            }
        }
    }
}
