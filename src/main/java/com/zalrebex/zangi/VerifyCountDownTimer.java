/*
 * Countdown timer for a verification screen that writes the whole seconds left into a TextView on
 * each tick and shows "00:00" at the end. When it finishes, it hands the payload given at
 * construction to the subclass's onFinished, so subclasses only have to decide what happens when
 * time runs out.
 */
package com.zalrebex.zangi;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.zalrebex.zangi.core.utils.Logger;

public abstract class VerifyCountDownTimer extends CountDownTimer {
    private TextView textView;
    private String format;
    private Object payload;

    public VerifyCountDownTimer(Object payload, long millisInFuture, long countDownInterval, TextView textView, String format) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
        this.format = format;
        this.payload = payload;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division drops the remainder, so 59999 ms shows as "59" and the last tick before
        // the finish can show "0".
        textView.setText(String.valueOf(millisUntilFinished / 1000));
        Logger.info("ZangiCountDownTimerVerifyPage", "TIMER_TEXT = " + textView.getText().toString());
        Logger.info("ZangiCountDownTimerVerifyPage", "TIMER_TEXT = " + "millisUntilFinished / 1000 = " + millisUntilFinished / 1000);
    }

    @Override
    public void onFinish() {
        // With a format such as "Resend in %s" the finish text becomes "Resend in 00:00"; with no
        // format it is plain "00:00".
        String finishText = String.format("00:00");
        if (format != null) {
            finishText = String.format(format, finishText);
        }
        textView.setText(finishText);
        Logger.info("TIMER_TEXT = ", textView.getText().toString());
        // Runs only after the finish text is set, so onFinished sees the label already at zero.
        onFinished(payload);
    }

    public abstract void onFinished(Object object);
}
