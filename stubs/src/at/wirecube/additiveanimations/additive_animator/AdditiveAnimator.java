// Stand-in for AdditiveAnimator of the additive_animations library (at.wirecube, not served): the
// entry point that starts an animation of one view or of several views together. See
// BaseAdditiveAnimator for what the stand-in does.
package at.wirecube.additiveanimations.additive_animator;

import android.view.View;

public class AdditiveAnimator extends BaseAdditiveAnimator<AdditiveAnimator> {
    private AdditiveAnimator(View... views) {
        super(views);
    }

    public static AdditiveAnimator animate(View view) {
        return new AdditiveAnimator(view);
    }

    public static AdditiveAnimator animate(View... views) {
        return new AdditiveAnimator(views);
    }

    @Override
    protected AdditiveAnimator self() {
        return this;
    }
}
