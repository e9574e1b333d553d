package com.zalrebex.zangi.screens.phone;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.actions.SignalType;
import com.zalrebex.zangi.callbacks.CountProvider;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.utils.GeometryUtils;
import com.zalrebex.zangi.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;

public class IncomingCallController {

    /**
     * Tag string for log lines only.
     */
    private static final String LOG_TAG = "com.zalrebex.zangi.screens.phone.c1";

    private View containerView;
    private View heartBeatView;
    private View declineView;
    private ImageView acceptView;
    private View messageView;

    private View heartBeatView1;
    private View heartBeatView2;
    private ImageView translateButton1;
    private ImageView translateButton2;
    private ImageView backgroundView;

    /**
     * Offset from the touch point to the view's origin at ACTION_DOWN, so the view keeps its grip
     * position while dragged.
     */
    private float dragOffsetX, dragOffsetY;

    private SignalType currentTarget;
    private CountProvider callActionListener;

    public void setVideoCallIcons(boolean videocall) {
        Context context = MainApplication.Companion.getContext();
        if (videocall) {
            acceptView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_videocall_start));
            translateButton1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_videocall_start));
        } else {
            acceptView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_start));
            translateButton1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_start));
        }
    }

    private AnimatorSet heartBeatAnimator;

    public IncomingCallController(View containerView, CountProvider la) {
        this.callActionListener = la;

        this.containerView = containerView.findViewById(R.id.container_view);

        this.heartBeatView = containerView.findViewById(R.id.heart_beat);

        this.declineView = containerView.findViewById(R.id.decline);

        this.acceptView = (ImageView) containerView.findViewById(R.id.accept);
        this.messageView = containerView.findViewById(com.zalrebex.sociosnetwork.R.id.message);

        this.heartBeatView1 = containerView.findViewById(R.id.heart_beat_1);
        this.heartBeatView2 = containerView.findViewById(R.id.heart_beat_2);
        this.translateButton1 = (ImageView) containerView.findViewById(R.id.translate_btn_1);
        this.translateButton2 = (ImageView) containerView.findViewById(R.id.translate_btn_2);
        this.backgroundView = (ImageView) containerView.findViewById(R.id.background_colour);
        heartBeatView.setVisibility(View.INVISIBLE);
    }

    /**
     * Set only in finalize; stops the heartbeat listener from restarting the loop afterwards.
     */
    private boolean destroyed = false;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Cleanup runs only when the collector finalizes this object, not when the screen closes.
        animating = false;
        destroyed = true;
        if (heartBeatAnimator != null) {
            heartBeatAnimator.removeAllListeners();
            heartBeatAnimator.cancel();
            heartBeatAnimator = null;
        }
    }

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Restarting on end makes the three-phase pulse loop for as long as the object is not
            // destroyed.
            if (!destroyed) heartBeatAnimator.start();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    boolean animating = false;

    public void startHeartBeat() {
        // Guards against queuing the setup twice; never reset except in finalize.
        if (!animating) {
            animating = true;
            // Posted so the container has been measured before positions are computed.
            containerView.post(new Runnable() {
                @Override
                public void run() {
                    // Pulses scale 1 to 1.125 in 300 ms, to 1.225 and 1.45 in 300 ms, then back to
                    // 1 over 1000 ms.
                    animateHeartBeat(1f, 1.125f, 1.125f, 1.225f, 1.45f, 300, 300, 1000);
                    heartBeatView1.setBackgroundResource(R.drawable.heartbeat_circle_drawable);
                    heartBeatView2.setBackgroundResource(R.drawable.heartbeat_circle_drawable);
                    backgroundView.setBackgroundResource(R.drawable.heartbeat_change_bg);
                    heartBeatView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return handleTouch(motionEvent);
                        }
                    });
                }
            });
        }
    }

    private void animateHeartBeat(float j, float k, float l, float m, float n, long a, long b, long c) {

        int containerSizes[] = new int[2];
        containerSizes[0] = containerView.getMeasuredWidth();
        containerSizes[1] = containerView.getMeasuredHeight();

        // Centres the handle horizontally; with an unmeasured container it falls back to the
        // screen width, e.g. (1080 - 200) / 2 = 440.
        if (containerSizes[0] != 0) {
            setViewTranslation(heartBeatView, (containerSizes[0] - heartBeatView.getMeasuredWidth()) / 2, 0);
        } else {
            if (heartBeatView.getMeasuredWidth() == 0) {
                heartBeatView.measure(0, 0);
            }
            setViewTranslation(heartBeatView, (callActionListener.getCount() - heartBeatView.getMeasuredWidth()) / 2, 0);
        }

        Logger.info(LOG_TAG, "container_sizes w = " + containerSizes[0] + " h = " + containerSizes[1]);
        heartBeatView.setVisibility(View.VISIBLE);

        // A running loop is left alone so repeated calls do not stack animators.
        if (heartBeatAnimator != null && heartBeatAnimator.isRunning()) {
            return;
        }

        // Both rings start at j, but phase B starts view 2 at k rather than l, so it jumps when l
        // differs from k.
        ObjectAnimator animatorA1 = UIUtils.createScaleAnimator(heartBeatView1, j, k, a);
        ObjectAnimator animatorA2 = UIUtils.createScaleAnimator(heartBeatView2, j, l, a);

        AnimatorSet animatorSet1 = new AnimatorSet();
        animatorSet1.playTogether(animatorA1, animatorA2);

        ObjectAnimator animatorB1 = UIUtils.createScaleAnimator(heartBeatView1, k, m, b);
        ObjectAnimator animatorB2 = UIUtils.createScaleAnimator(heartBeatView2, k, n, b);

        AnimatorSet animatorSet2 = new AnimatorSet();
        animatorSet2.playTogether(animatorB1, animatorB2);

        ObjectAnimator animatorC1 = UIUtils.createScaleAnimator(heartBeatView1, m, j, c);
        ObjectAnimator animatorC2 = UIUtils.createScaleAnimator(heartBeatView2, n, j, c);

        AnimatorSet animatorSet3 = new AnimatorSet();
        animatorSet3.playTogether(animatorC1, animatorC2);

        Context context = MainApplication.Companion.getContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The pulse runs only on API 21 and later, and not in power-save mode; the handle is still
        // positioned and shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!powerManager.isPowerSaveMode()) {
                heartBeatAnimator = new AnimatorSet();
                heartBeatAnimator.playSequentially(animatorSet1, animatorSet2, animatorSet3);
                heartBeatAnimator.addListener(animatorListener);

                heartBeatAnimator.start();
            }
        }

    }

    private void rotateDeclineButton(float xInterceptValue, float yInterceptValue, float rotationMinValue, float rotationMaxValue) {
        float value = rotationMaxValue - GeometryUtils.solveIntercept(xInterceptValue, yInterceptValue, rotationMinValue, rotationMaxValue);
        // The decline button tilts only while decline is the chosen target and the computed angle
        // is positive.
        if (value <= 0 || currentTarget != SignalType.DECLINE) {
            translateButton1.setRotation(0);
        } else {
            translateButton1.setRotation(value);
        }
    }

    private boolean handleTouch(MotionEvent motionEvent) {

        switch (motionEvent.getActionMasked()) {
            case (MotionEvent.ACTION_DOWN):

                // Raw coordinates are used so the offset stays valid while the view itself moves.
                dragOffsetX = heartBeatView.getX() - motionEvent.getRawX();
                dragOffsetY = heartBeatView.getY() - motionEvent.getRawY();
                return true;

            // Releasing or cancelling always snaps the handle to the nearest target.
            case (MotionEvent.ACTION_UP):
            case (MotionEvent.ACTION_CANCEL):

                snapBack(heartBeatView);
                return true;

            case (MotionEvent.ACTION_MOVE):
                float curX = motionEvent.getRawX() + dragOffsetX;
                float curY = motionEvent.getRawY() + dragOffsetY;

                // Keeps the dragged handle within the container's bounds before it is moved.
                curX = GeometryUtils.clampToRange(curX, heartBeatView.getMeasuredWidth(), containerView.getMeasuredWidth());
                curY = GeometryUtils.clampToRange(curY, heartBeatView.getMeasuredHeight(), containerView.getMeasuredHeight());

                setViewTranslation(heartBeatView, curX, curY);
                updateDragState();
                return true;
        }

        // Consumes every touch event, including unhandled action types.
        return true;
    }

    /**
     * Measures the handle against decline, accept, message and its own home slot; the handle
     * itself is the anchor, not a candidate.
     */
    private CallSlots buildCallTargets() {
        PhonePoint declinePoint = new PhonePoint((double) declineView.getX(), (double) declineView.getY(), SignalType.DECLINE);
        PhonePoint acceptPoint = new PhonePoint((double) acceptView.getX(), (double) acceptView.getY(), SignalType.ACCEPT);
        PhonePoint messagePoint = new PhonePoint((double) messageView.getX(), (double) messageView.getY(), SignalType.MESSAGE);
        PhonePoint heartBeatPoint = new PhonePoint((double) heartBeatView.getX(), (double) heartBeatView.getY(), SignalType.HEART_BEAT);
        // The home slot is the top-centre position, e.g. 1080 / 2 - 200 / 2 = 440.
        PhonePoint containerPoint = new PhonePoint(((((double)containerView.getMeasuredWidth()) / 2.0) - (((double)heartBeatView.getMeasuredWidth()) / 2.0)), 0. , SignalType.CONTAINER);

        declinePoint.distance = GeometryUtils.distanceBetween(heartBeatPoint, declinePoint);
        acceptPoint.distance = GeometryUtils.distanceBetween(heartBeatPoint, acceptPoint);
        messagePoint.distance = GeometryUtils.distanceBetween(heartBeatPoint, messagePoint);
        containerPoint.distance = GeometryUtils.distanceBetween(heartBeatPoint, containerPoint);

        ArrayList<PhonePoint> pointList = new ArrayList<>();
        pointList.add(declinePoint);
        pointList.add(acceptPoint);
        pointList.add(messagePoint);
        pointList.add(containerPoint);

        // nearest target first
        Collections.sort(pointList);

        return new CallSlots(pointList, heartBeatPoint);
    }

    /**
     * Called on every drag move and animation frame, so currentTarget and all visuals follow the
     * nearest slot.
     */
    private void updateDragState() {
        CallSlots targetSlots = buildCallTargets();
        PhonePoint p0 = targetSlots.anchor;

        double shortestDistance = Math.min(targetSlots.getFirst().distance,
                targetSlots.getSecond().distance);

        // A tie between the two nearest picks the first one.
        if (targetSlots.getSecond().distance >= targetSlots.getFirst().distance) {
            currentTarget = targetSlots.getFirst().target;
        } else {
            currentTarget = targetSlots.getSecond().target;
        }

        Double points[] = GeometryUtils.computeChordLengths(p0,
                targetSlots.getFirst(),
                targetSlots.getSecond(),
                shortestDistance);
        // Half of the second chord length feeds the rotation, which spans 0 to 136 degrees.
        rotateDeclineButton(points[0].floatValue(), (points[1].floatValue() / 2.0f), 0, 136);
        // The same geometry maps onto a 0 to 255 colour intensity.
        updateBackgroundColor(points[0].floatValue(), (points[1].floatValue() / 2.0f), 0f, 255f);
        updateButtonAlpha(points);
    }

    // Cross-fades the two translate buttons only while the message target is the nearest one
    private void updateButtonAlpha(Double d[]) {
        float alpha1 = 1f;
        float alpha2 = 0f;

        // delta is how far the mapped value lies from 1; with message nearest, button 1 fades out
        // as button 2 fades in.
        float delta = Math.abs(1f - GeometryUtils.solveIntercept(d[0].floatValue(),
                d[1].floatValue() / 2.0f,
                0f,
                1f));

        if (currentTarget == SignalType.MESSAGE) {
            alpha1 = 1f - delta;
            alpha2 = delta;
        }

        translateButton1.setAlpha(alpha1);
        translateButton2.setAlpha(alpha2);
    }

    /**
     * Positions by translation, so layout stays unchanged and x and y are offsets from the layout
     * position.
     */
    private void setViewTranslation(View view, float x, float y) {
        view.setTranslationX(x);
        view.setTranslationY(y);
    }

    /**
     * Animates over 150 ms to the nearest slot, then reports the resulting target to the listener.
     */
    private void snapBack(View view) {
        CallSlots targetSlots = buildCallTargets();

        float translationX = (float)targetSlots.getFirst().pointX.doubleValue();
        float translationY = (float)targetSlots.getFirst().pointY.doubleValue();

        AnimatorSet translationAnimator = new AnimatorSet();

        // getX and getY include layout position, so the start value equals the translation only
        // when the view's left and top are 0.
        Animator animatorX = ObjectAnimator.ofFloat(view, "translationX", view.getX(), translationX);
        Animator animatorY = ObjectAnimator.ofFloat(view, "translationY", view.getY(), translationY);

        translationAnimator.playTogether(animatorX, animatorY);
        // refreshes the drag state on every animation frame
        translationAnimator.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float value) {
                // Abuses the interpolator as a per-frame hook; it returns the input, so timing
                // stays linear.
                updateDragState();
                return value;
            }
        });
        translationAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Recomputed at the end so the reported target matches the final resting position.
                updateDragState();
                callActionListener.setListener(currentTarget);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        translationAnimator.setDuration(150);
        translationAnimator.start();
    }

    private void updateBackgroundColor(float xInterceptValue, float yInterceptValue, float rotationMinValue, float rotationMaxValue) {
        // The result is mirrored into positive range when the intercept exceeds the maximum.
        int value = (int)(rotationMaxValue - Float.valueOf(GeometryUtils.solveIntercept(xInterceptValue, yInterceptValue, rotationMinValue, rotationMaxValue)).intValue());
        if (value < 0) {
            value = Math.abs(value);
        }
        // Assumes the background is a StateListDrawable, as set in startHeartBeat; otherwise the
        // cast throws.
        StateListDrawable listDrawable = (StateListDrawable)backgroundView.getBackground();
        listDrawable.setColorFilter(UIUtils.getAccentColor(value, currentTarget), PorterDuff.Mode.MULTIPLY);

        int color2 = UIUtils.getDarkThemeColor(value, currentTarget);
        translateButton1.setColorFilter(color2);
    }
}
