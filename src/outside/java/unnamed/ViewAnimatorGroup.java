/*
 * Groups ViewAnimator objects so that they start and cancel together. start applies the group's
 * delay, interpolator and listener to each animator where those are set, starts each view's
 * animation and marks the group running. cancel cancels every animator and clears that flag.
 * Because of the running flag, a repeated start or cancel does nothing until the opposite call has
 * run.
 */
package unnamed;

import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Iterator;

public final class ViewAnimatorGroup {
    public final ArrayList animators;
    public Interpolator interpolator;
    public PropertyAnimListener listener;
    /**
     * -1 means unset; only values of zero or more override each animator's delay.
     */
    public long delay = -1;
    public final ProxyListener updateListener = new ProxyListener(this);
    public boolean running;

    public ViewAnimatorGroup() {
        this.animators = new ArrayList();
    }

    public final void cancel() {
        if (!this.running) {
            return;
        }

        Iterator<ViewAnimator> iterator = this.animators.iterator();

        while (iterator.hasNext()) {
            iterator.next().cancel();
        }

        this.running = false;
    }

    public final void start() {
        if (this.running) {
            return;
        }

        Iterator<ViewAnimator> iterator = this.animators.iterator();

        while (iterator.hasNext()) {
            ViewAnimator animator = iterator.next();
            long delay = this.delay;
            if (delay >= 0L) {
                animator.setDelay(delay);
            }

            Interpolator interpolator = this.interpolator;
            if (interpolator != null) {
                // A cleared view reference skips both the interpolator and the start for that
                // animator.
                View view = (View) animator.viewRef.get();
                if (view != null) {
                    view.animate().setInterpolator(interpolator);
                }
            }

            if (this.listener != null) {
                // Each animator receives the shared proxy, which holds this group, rather than the
                // listener itself.
                animator.setListener(this.updateListener);
            }

            View v2 = (View) animator.viewRef.get();
            if (v2 != null) {
                v2.animate().start();
            }
        }

        this.running = true;
    }
}
