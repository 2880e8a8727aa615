/*
 * Per-frame update listener with two modes fixed by the constructor used. Kind 0 copies the
 * animated float value into the FadeTarget view's alpha. Kind 1 invalidates the parent of the
 * host's root view on every frame.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    public AnimatorUpdater(FadeTarget fadeTarget) {
        this.kind = 0;
        this.target = fadeTarget;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.kind) {
            case 0:
                FadeTarget fadeTarget = (FadeTarget) this.target;
                // getClass() throws NullPointerException when fadeTarget is null, before any cast
                // value is used.
                fadeTarget.getClass();
                float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                fadeTarget.view.setAlpha(floatValue);
                return;
            default:
                ((View) ((HostComponent) ((BaseActivityHelper) this.target).host).rootView.getParent()).invalidate();
                return;
        }
    }

    public AnimatorUpdater(BaseActivityHelper helper, View view) {
        this.kind = 1;
        this.target = helper;
    }
}
