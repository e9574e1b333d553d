/*
 * Implements a hold-to-record mic control. Touch down and up are reported through OnEventListener.
 * A ViewDragHelper drags an extra touch-handler view that onAttachedToWindow appends, and that
 * view's position drives everything else: it moves the mic button and its layout vertically, plays
 * a Lottie lock animation as the drag goes up, and reports a cancel when the horizontal position
 * passes a third of the screen size. Child 0 must be the mic layout and child 1 the mic button.
 * onMeasure records the button's rest position, which is used for clamping and snapping back.
 * Per-gesture counters make onLocked and onCancel fire once per drag; they are cleared when
 * dragging goes idle or reset() is called.
 */
package com.zalrebex.zangi;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.utils.UIUtils;
import com.zalrebex.zangi.utils.AppUtils;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.lang.ref.WeakReference;

public class CustomViewGroup extends RelativeLayout {

    /**
     * Lock-animation frame above which the drag counts as locked; with mMaxFrame at 62, this is
     * about three quarters of the way through the animation.
     */
    private static final int LOCK_FRAME = 45;
    private ViewDragHelper mDragHelper;
    private View mMicButton;
    public View mMicButtonLayout;
    private View mTouchHandler;
    private int mOriginalLeft = 0;
    private int mOriginalTop = 0;
    private float mPreviousX;
    private float mPreviousY;
    public boolean canDrag = true;
    private OnEventListener mOnEventListener;
    private View mCancleLayout;
    private boolean locked = false;
    /**
     * One-shot guards: these counters keep onLocked and onCancel from firing on every move event
     * after their thresholds are crossed.
     */
    private int mLockCallCount = 0;
    private int mCancelCallCount = 0;
    /**
     * Time of the last accepted ACTION_DOWN, used for a 300 ms debounce.
     */
    private long mLastClickTime = 0;
    private boolean leftHandedMode = false;
    private boolean isRtl;

    public interface OnEventListener {
        public void onPress();
        public void onRelease();
        public void onCancel();
        public void onLocked();
        public void onLockClick(LottieAnimationView view);
    }


    public void setOnEventListener(OnEventListener l) {
        mOnEventListener = l;
    }

    public CustomViewGroup(Context context) {
        super(context);
        // Takes a third of the first cached screen dimension and a fifth of the second; for sizes
        // {1080, 1920} that gives 360 and 384. Because the fields are static, each new instance
        // overwrites the values shared by all instances.
        CANCEL_DISTANCE = AppUtils.getCachedScreenSize(getContext())[0] / 3;
        LOCK_DISTANCE = AppUtils.getCachedScreenSize(getContext())[1] / 5;
    }

    public CustomViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        CANCEL_DISTANCE = AppUtils.getCachedScreenSize(getContext())[0] / 3;
        LOCK_DISTANCE = AppUtils.getCachedScreenSize(getContext())[1] / 5;
    }

    public CustomViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        CANCEL_DISTANCE = AppUtils.getCachedScreenSize(getContext())[0] / 3;
        LOCK_DISTANCE = AppUtils.getCachedScreenSize(getContext())[1] / 5;
    }
    private int mMaxFrame = 62;
    /**
     * Defaults used until a constructor overwrites them.
     */
    private static int CANCEL_DISTANCE = 500;
    private static int LOCK_DISTANCE = 500;
    private LottieAnimationView mLockView;

    /**
     * Maps the vertical offset to a Lottie frame using divider = LOCK_DISTANCE / mMaxFrame, with a
     * minimum of 1. For example, with LOCK_DISTANCE 384 the divider is 6, and an offset of 300
     * gives frame 50; since 50 > 45, the control locks, the handle slides home and onLocked fires
     * once. Once locked, frames count down from 62 instead, so an offset of 60 shows frame 52.
     */
    private void animateLockView(View view, int currentYOffset) {
        int divider = LOCK_DISTANCE / mMaxFrame == 0 ? 1 : LOCK_DISTANCE / mMaxFrame;
        int res;
        if (locked) {
            res = (mMaxFrame - (currentYOffset / divider));
        } else {
            res = (currentYOffset / divider);
        }
        System.out.println("res = " + res);
        if (mLockView != null) mLockView.setFrame(res);

        if (res > LOCK_FRAME && mLockCallCount == 0) {
            locked = true;
            mDragHelper.smoothSlideViewTo(view, mOriginalLeft, mOriginalTop);
            if (mOnEventListener != null)
                mOnEventListener.onLocked();
            invalidate();
            mLockCallCount++;
        }
    }

    public boolean canDrag() {
        return canDrag;
    }

    /**
     * Returns the control to its rest state between recordings: it clears the guards and locked
     * flag, re-enables dragging, rewinds the lock animation and puts every moved view back at the
     * recorded origin.
     */
    public void reset() {
        mPreviousX =
        mPreviousY = 0;
        mLockCallCount = 0;
        mCancelCallCount = 0;
        canDrag = true;
        locked = false;
        if (mLockView != null) {
            mLockView.setFrame(0);
            mLockView.cancelAnimation();
        }

        if (mMicButton != null) {
            mMicButton.setX(mOriginalLeft);
            mMicButton.setY(mOriginalTop);
        }
        if (mMicButtonLayout != null) {
            mMicButtonLayout.setX(mOriginalLeft);
            mMicButtonLayout.setY(mOriginalTop);
            mMicButtonLayout.setScaleX(1F);
            mMicButtonLayout.setScaleY(1F);
        }
        if (mTouchHandler != null) {
            mTouchHandler.setX(mOriginalLeft);
            mTouchHandler.setY(mOriginalTop);
        }
        if (mCancleLayout != null) {
            mCancleLayout.setTranslationX(0);
            mCancleLayout.setTranslationY(0);
        }
    }

    public void setLockView(LottieAnimationView view) {
        mLockView = view;
        mLockView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click counts only when the animation is within 5 frames of its end (frame 58
                // or later). The listener is called without a null check, so it must be set before
                // the lock view can be clicked.
                if (mLockView.getFrame() > mMaxFrame - 5)
                    mOnEventListener.onLockClick(mLockView);
            }
        });
    }

    public void setCanDrag(boolean canDrag) {
        this.canDrag = canDrag;
    }

    public void setCancelLayout(View canceLayout) {
        mCancleLayout = canceLayout;
    }

    /**
     * Intercepting every touch while dragging is allowed means children never receive those
     * touches; this group's onTouchEvent handles the whole gesture instead.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canDrag;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDragHelper = ViewDragHelper.create(this, 1.f, new DragCallback(this));
        mMicButtonLayout = getChildAt(0);
        mMicButton = getChildAt(1);
        // lp is the mic button's own LayoutParams object, so the 26 dp size is applied to the
        // button as well as to the new handle view, which share the same object.
        mTouchHandler = new View(getContext());
        ViewGroup.LayoutParams lp = mMicButton.getLayoutParams();
        lp.width = (int) AppUtils.dpToPx(26);
        lp.height = (int) AppUtils.dpToPx(26);
        mTouchHandler.setLayoutParams(lp);

        addView(mTouchHandler);
        // The layout direction is read once at attach time and then used by the horizontal clamp.
        leftHandedMode = LayoutDirectionManager.INSTANCE.isSwitchToLeft();
        isRtl = LayoutDirectionManager.INSTANCE.isRtl();
    }

    /**
     * Continues the slide that smoothSlideViewTo starts: each frame posts another invalidate until
     * settling finishes.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private final class DragCallback extends ViewDragHelper.Callback {

        DragCallback(CustomViewGroup dragLinear) {
            new WeakReference<>(dragLinear);
        }

        /**
         * Only the appended handle can be captured, and only while dragging is enabled.
         */
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            if (child == mTouchHandler)
                return canDrag;
            return false;
        }

        /**
         * When dragging goes idle, the guards and locked flag are cleared, so the next drag can
         * lock or cancel again.
         */
        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            // 0 is the idle drag state
            if (state == 0) {
                mLockCallCount = 0;
                mCancelCallCount = 0;
                locked = false;
            }
        }

        /**
         * Restricts the handle to moving upward from its rest position, by at most LOCK_DISTANCE;
         * with origin 100 and LOCK_DISTANCE 384, top -500 becomes -384 and 150 becomes 100.
         */
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            top = Math.max(top, -LOCK_DISTANCE);
            return Math.min(mOriginalTop, top);
        }

        /**
         * When isRtl equals leftHandedMode (both false or both true), the handle may only move
         * left of its origin; otherwise it may only move right.
         */
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (isRtl == leftHandedMode) {
                return Math.min(mOriginalLeft, left);
            } else {
                return Math.max(left, mOriginalLeft);
            }
        }

        /**
         * Makes the mic button and its layout follow the handle vertically. The lock view is
         * shifted by the upward offset, plus 20 dp once locked, and the cancel layout follows the
         * handle's x.
         */
        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mMicButton.setY(top);
            mMicButtonLayout.setY(top);
            if (mLockView != null) {
                if (locked) {
                    mLockView.setTranslationY(top - mOriginalTop + AppUtils.dpToPx(20));
                } else {
                    mLockView.setTranslationY(top - mOriginalTop);
                }
                animateLockView(changedView, Math.abs(top - mOriginalTop));
                if (mCancleLayout != null)
                    mCancleLayout.setTranslationX(left);
            }

            // left is the handle's x inside this group, not its distance from mOriginalLeft; once
            // its absolute value passes CANCEL_DISTANCE, the handle slides home and onCancel fires
            // once.
            if (Math.abs(left) > CANCEL_DISTANCE && mCancelCallCount == 0) {
                mDragHelper.smoothSlideViewTo(changedView, mOriginalLeft, mOriginalTop);
                invalidate();
                if (mOnEventListener != null)
                    mOnEventListener.onCancel();
                mCancelCallCount++;
            }
        }

        /**
         * Whatever position the handle is released at, it slides back to the rest position.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);

            mDragHelper.smoothSlideViewTo(releasedChild, mOriginalLeft, mOriginalTop);

            invalidate();
        }

    }

    /**
     * The mic button's position after layout is the origin used for clamping and sliding back; if
     * mMicButton has not been set yet, the resulting exception is only printed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        try {
            mOriginalLeft = mMicButton.getLeft();
            mOriginalTop = mMicButton.getTop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While an app call session exists or recording is disabled, touches are consumed without
        // any callback or drag.
        if(AvSession.hasActiveSession() || ZangiEngine.getInstance().getSettingsService().isRecordingDisabled()) {
            return true;
        }
        MotionEventCompat.getActionMasked(event);
        final float x = event.getX();
        final float y = event.getY();
        if(event.getAction() == MotionEvent.ACTION_UP) {
            mOnEventListener.onRelease();
        }else if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning false for an ACTION_DOWN within 300 ms of the last accepted one makes the
            // framework stop sending the rest of that gesture here.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 300) {
                return false;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            mOnEventListener.onPress();
        }
        mDragHelper.processTouchEvent(event);
        mPreviousX = x;
        mPreviousY = y;
        return true;
    }

    /**
     * Animates the mic layout from its current scale to 3.4 with duration argument 200, using an
     * overshoot interpolator.
     */
    public void scaleUpMicLayout() {
        ObjectAnimator objectXAnimator = UIUtils.createScaleAnimator(mMicButtonLayout, mMicButtonLayout.getScaleX(), 3.4f, 200);
        objectXAnimator.setInterpolator(new OvershootInterpolator());
        objectXAnimator.start();
    }

    /**
     * Animates the mic layout back to scale 1; the null check allows this to be called before the
     * view is attached.
     */
    public void scaleDownMicLayout() {
        if (mMicButtonLayout != null) {
            ObjectAnimator objectXAnimator = UIUtils.createScaleAnimator(mMicButtonLayout, mMicButtonLayout.getScaleX(), 1.f, 200);
            objectXAnimator.start();
        }
    }
}
