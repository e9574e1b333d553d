/*
 * Reacts to edits in the quick chat input. It hides an open voice layout, swaps the send and mic
 * buttons by text length, notes when typing last happened, and starts the fragment's repeating
 * five-second typing timer.
 */
package com.zalrebex.zangi.screens.sms;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.SafeTimer;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;

class TypingTextWatcher implements TextWatcher {
    final QuickChatFragment fragment;
    /**
     * -1 means no typing burst is in progress. Otherwise it holds the time of the last keystroke
     * in milliseconds.
     */
    long lastTypingTime = -1;

    TypingTextWatcher(QuickChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        if (fragment.voiceRecordingLayout.getVisibility() == View.VISIBLE) {
            fragment.voiceRecordingLayout.setVisibility(View.GONE);
            fragment.sendVoiceButton.setImageResource(R.drawable.mic_icon);
        }

        if (s.length() > 0) {
            fragment.sendButton.setVisibility(View.VISIBLE);
            fragment.sendVoiceButton.setVisibility(View.GONE);
        } else {
            // Empty input brings the mic back only when no AV session is active.
            if (!AvSession.hasActiveSession()) {
                fragment.sendButton.setVisibility(View.GONE);
                fragment.sendVoiceButton.setVisibility(View.VISIBLE);
            }
        }

        // The SHOW_TYPING setting defaults to true. When it is off, no typing time is recorded and
        // no timer is started.
        boolean sendTypeInOneToOneChat = BaseCallScreenFragment.getSettings().getBoolean("SHOW_TYPING", true);
        if (!sendTypeInOneToOneChat) {
            return;
        }

        if (fragment.messageInput.getText().toString().length() > 0) {
            if (lastTypingTime < 0) {
                String jid = PhoneUtils.formatNumber(PhoneUtils.getNumberFromJid(fragment.currentMessage.getFrom()),
                        PhoneUtils.getDefaultCountryCode(), false);
                ZangiContact contact = NotificationHelper.getInstance().getContactService()
                        .getContactByNumber(jid);
                if (contact == null) {
                    fragment.conversation.isGroup();
                }
            }
            lastTypingTime = System.currentTimeMillis();
        }

        // Created only once and stored on the fragment so onDetach can cancel it. It fires every 5
        // seconds after an initial 5-second delay.
        if (fragment.stopVoicePlayback == null) {
            fragment.stopVoicePlayback = new SafeTimer("Typing timer");
            TypingTimerTask typingTimerTask = new TypingTimerTask(this);
            fragment.stopVoicePlayback.schedule(typingTimerTask, 5000L, 5000L);
        }
    }
}
