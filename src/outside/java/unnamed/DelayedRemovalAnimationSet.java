/*
 * Plays one animation on a child while keeping it in the parent until the animation is done and
 * the parent has stopped drawing frames. The constructor posts run on the parent, and each frame
 * sets restartRequested. run reposts itself while frames keep arriving, then ends the child's view
 * transition.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

public final class DelayedRemovalAnimationSet extends AnimationSet implements Runnable {
    public boolean animationFinished;
    public final View child;
    public final ViewGroup parent;
    public boolean restartRequested;
    public boolean transitionEnded;

    /**
     * After finishing, this keeps returning true until transitionEnded, so the child holds its
     * final state until run releases it; kk.a runs once at the finish.
     */
    @Override // android.view.animation.Animation
    public final boolean getTransformation(long j, Transformation transformation) {
        this.restartRequested = true;
        if (this.animationFinished) {
            return !this.transitionEnded;
        }
        if (!super.getTransformation(j, transformation)) {
            this.animationFinished = true;
            kk.a(this.parent, this);
        }
        return true;
    }

    public DelayedRemovalAnimationSet(Animation animation, ViewGroup parent, View child) {
        super(false);
        this.restartRequested = true;
        this.parent = parent;
        this.child = child;
        addAnimation(animation);
        parent.post(this);
    }

    @Override // android.view.animation.Animation
    public final boolean getTransformation(long j, Transformation transformation, float f) {
        this.restartRequested = true;
        if (this.animationFinished) {
            return !this.transitionEnded;
        }
        if (!super.getTransformation(j, transformation, f)) {
            this.animationFinished = true;
            kk.a(this.parent, this);
        }
        return true;
    }

    @Override
    public final void run() {
        // Reposts only while unfinished and drawn since the last check; if frames stop arriving,
        // the transition ends rather than waiting forever.
        if (!this.animationFinished && this.restartRequested) {
            this.restartRequested = false;
            this.parent.post(this);
            return;
        }
        this.parent.endViewTransition(this.child);
        this.transitionEnded = true;
    }
}
