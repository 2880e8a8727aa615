/*
 * Animator listener tied to an IndeterminateAnimator, with kind choosing what it does. On end,
 * kind 1 resets the animator's properties and then notifies the optional animationCallback with
 * the drawable. On each repeat, kind 0 advances to the next indicator color.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class AnimationStateListener extends AnimatorListenerAdapter {
    public final int kind;
    public final IndeterminateAnimator owner;

    public AnimationStateListener(IndeterminateAnimator indeterminateAnimator, int i) {
        this.kind = i;
        this.owner = indeterminateAnimator;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        // Kind 0 and any unknown kind only forward the end event to the superclass.
        switch (this.kind) {
            case 0:
            default:
                super.onAnimationEnd(animator);
                return;
            case 1:
                super.onAnimationEnd(animator);
                IndeterminateAnimator owner = this.owner;
                owner.resetProperties();
                // animationCallback is optional. When it is null, the properties are still reset
                // but no one is notified.
                AnimationCallbackBase callback = owner.animationCallback;
                if (callback != null) {
                    callback.onAnimationEnd((IndicatorDrawable) owner.drawable);
                    return;
                }
                return;
        }
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationRepeat(Animator animator) {
        int i = this.kind;
        super.onAnimationRepeat(animator);
        switch (i) {
            case 0:
                IndeterminateAnimator owner = this.owner;
                // The index wraps modulo the color count, so with 3 colors index 2 becomes 0.
                // indicatorColors must hold at least one color, or the modulo throws
                // ArithmeticException. colorsDirty flags the change.
                owner.colorIndex = (owner.colorIndex + 1) % owner.spec.indicatorColors.length;
                owner.colorsDirty = true;
                return;
            default:
                return;
        }
    }
}
