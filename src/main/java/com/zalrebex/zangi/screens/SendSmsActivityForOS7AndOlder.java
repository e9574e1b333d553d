/*
 * Sends a gift invitation by SMS and credits the gift once a send is reported. onCreate reads the
 * number, gift count and message id from the intent, builds an encrypted invite link, starts a
 * SearchListeners observer for that number and opens an SMS app with the link. When the observer
 * reports a send, onSmsSendEvent loads the gift message by id and addBalance requests the credit
 * in the background. On success the message is marked COMPLIED, saved, updated on the chat screen
 * and notified. A negative event, a failed credit, or returning from the SMS app with no send
 * detected finishes the activity.
 */
package com.zalrebex.zangi.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.utils.AesCipher;
import com.zalrebex.zangi.utils.SearchListeners;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class SendSmsActivityForOS7AndOlder extends FragmentActivity implements SearchListeners.SearchListener{

    private static final String TAG = SendSmsActivityForOS7AndOlder.class.getCanonicalName();

    private String giftCount;
    private String messageId;
    private String numbers;
    private ProgressBar progressBar;
    /**
     * Null until inviteBySMSForGift runs; onResume and finishTask read it.
     */
    private SearchListeners smsSendObserver = null;
    /**
     * Set by any pause, such as the SMS app coming to the front; onResume uses it to tell a return
     * apart from the first resume.
     */
    private boolean wasPaused = false;

    private static final Handler handler = new Handler();

    private void addBalance(final ZangiMessage message) {
        // The progress bar stays visible until the credit request returns.
        progressBar.setVisibility(View.VISIBLE);
        final SystemMessageInfo systemInfo = message.getSystemMessageInfo();
        // The network call runs off the main thread, and onPostExecute runs back on it to update
        // views and storage.
        new AsyncTask<Void, Void, ServiceResult<String>>() {
            @Override
            protected ServiceResult<String> doInBackground(Void... params) {
                // Stays null if the request throws; onPostExecute treats that as a failure.
                ServiceResult<String> balanceResult = null;
                try {
                    balanceResult = HttpRequestService.getInstance().addCredit(systemInfo.getBonus(),
                            systemInfo.getCurrency(), systemInfo.getCode(), String.valueOf(message.getTime()), false);
                } catch (Exception e) {
                    Logger.error(TAG, "Error" + e.getMessage());
                }
                return balanceResult;
            }

            @Override
            protected void onPostExecute(final ServiceResult<String> result) {
                super.onPostExecute(result);
                progressBar.setVisibility(View.GONE);
                // A null result and a result that is not ok both just close the screen; only an ok
                // result changes the message.
                if (result != null) {
                    if (result.isOk()) {
                        // The type is set before serialising, so the JSON written into msgInfo
                        // already says COMPLIED.
                        message.getSystemMessageInfo().setType("COMPLIED");
                        String messageInfo = toJson(message.getSystemMessageInfo());
                        message.setMsgInfo(messageInfo);
                        // The updated message is saved, pushed to the chat screen and shown as a
                        // notification before the activity closes.
                        NotificationHelper.getInstance().getStorage().saveMessage(message);
                        ChatScreenManager.INSTANCE.updateMessage(message);
                        ((MessagingService) NotificationHelper.getInstance().getMessagingService()).showMessageNotification(message);
                        finish();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }

            }

        }.execute();
    }

    protected void inviteBySMSForGift(String gsmNumber, CharSequence inviteText, Context context) {
        // A new observer replaces any earlier one, and it is started before the SMS app opens, so
        // onResume finds it already started.
        smsSendObserver = new SearchListeners();
        smsSendObserver.start(this, gsmNumber, 70000L);

        Intent smsIntent = null;
        // API 19 and above address the default SMS app through an smsto URI; older versions use
        // the generic MMS/SMS view type with an address extra.
        if (Build.VERSION.SDK_INT >= 19) {
            // Null when no default SMS app is set; the intent then has no package, so any matching
            // app can take it.
            String myPackageName = Telephony.Sms.getDefaultSmsPackage(this);
            // Uri.encode escapes characters such as + in the number, so +15551234 becomes
            // %2B15551234 in the URI.
            smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(gsmNumber)));
            if (myPackageName != null) {
                smsIntent.setPackage(myPackageName);
            }
        } else {
            smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", gsmNumber);
        }
        // Both SDK paths share the body and the exit_on_sent extra, which asks the SMS app to come
        // back after sending.
        smsIntent.putExtra("sms_body", inviteText);
        smsIntent.putExtra("exit_on_sent", true);
        // A failed launch is only logged; the observer keeps running and the activity stays open.
        try {
            startActivity(smsIntent);
        } catch (Exception e) {
            Logger.info(TAG, e.getMessage(), e);
        }
    }

    protected void inviteBySMSPromotions(String gsmNumber, CharSequence giftCount, Context context) {
        // With a missing or empty number, or no gift count, nothing is sent and the observer stays
        // null.
        if (gsmNumber != null && !gsmNumber.isEmpty() && giftCount != null) {
            // Display name, gift count and number joined by semicolons: name A, count 5 and number
            // 123 give A;5;123.
            String msgInfo = com.zalrebex.zangi.core.utils.PhoneUtils.getDefaultDisplayName() + ';' + giftCount + ';' + gsmNumber;
            com.zalrebex.zangi.utils.AesCipher.setKey("REPLACE_WITH_KEY");
            // The cipher keeps its result in shared static state, so encrypt and getLastEncrypted
            // must stay together with no other encryption in between.
            AesCipher.encrypt(msgInfo);
            // Swapping + for - and / for _ keeps the text usable in a link path; for example
            // ab+c/d becomes ab-c_d.
            String encriptedString = AesCipher.getLastEncrypted().replace("+", "-").replace("/", "_");
            String body = getString(R.string.application_link) + "/i/iz/" + encriptedString;
            inviteBySMSForGift(gsmNumber, body, context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_sms_activity_for_os7_and_older);
        progressBar = (ProgressBar) findViewById(com.zalrebex.sociosnetwork.R.id.progress_bar);
        // Each extra key must match the one the caller used; a missing extra gives null.
        numbers = getIntent().getStringExtra("com.zalrebex.sociosnetwork.NUMBERS_LIST_INVITE");
        giftCount = getIntent().getStringExtra("com.zalrebex.sociosnetwork.GIFT_COUNT_INVITE");
        messageId = getIntent().getStringExtra("com.zalrebex.sociosnetwork.GIFT_MESSAGE_ID");
        // All the work starts from onCreate, so a recreated activity starts the invitation again.
        inviteBySMSPromotions(numbers, giftCount, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A started observer after a pause means the user came back from the SMS app. The screen
        // closes after 1 s unless a send was detected by then.
        if (smsSendObserver != null) {
            // An observer that is no longer started is restarted instead of scheduling the close.
            if (smsSendObserver.isStarted()) {
                if (wasPaused) {
                    Logger.info("START_FINISH_TASK", "START_POST_" + System.currentTimeMillis());
                    // If a send is detected by the time the task runs, finishTask does nothing and
                    // addBalance closes the activity later.
                    handler.postDelayed(finishTask, 1000);
                }
            } else {
                smsSendObserver.restart();
            }
        }
    }
    /**
     * Reads smsSendObserver without a null check; it is only posted after onResume has seen a
     * non-null observer.
     */
    private Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            if (!smsSendObserver.isSent()) {
                Logger.info("START_FINISH_TASK", "END_POST" + System.currentTimeMillis());
                finish();
            }
        }
    };

    @Override
    public void onSmsSendEvent(boolean sendEvent) {
        // A send looks up the gift message by the id from the intent and credits it; a negative
        // event closes the activity at once.
        if (sendEvent) {
            ZangiMessage message = ZangiEngine.getInstance().getTransportService().getMessageById(messageId);
            addBalance(message);
        } else {
            finish();
        }

        // The toast shows on both paths, after finish or the credit request has been started.
        String text = sendEvent ? "Message was sent" : "Timed out";
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    /**
     * Returns null when Jackson cannot serialise the object; addBalance stores whatever is
     * returned as msgInfo.
     */
    public String toJson(SystemMessageInfo messageInfo) {
        String responseString = null;
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        try {
            responseString = mapper.writeValueAsString(messageInfo);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return responseString;
    }
}
