/*
 * Runnable with two jobs. It either forwards one lifecycle event to a LifecycleRegistry, at most
 * once, or finishes a swipe dismiss. While the behavior's drag helper is still animating, it posts
 * itself again for the view's next animation frame. Once the animation has settled, it calls the
 * listener's hide if done is set. The done flag stops a second dispatch in mode 0 and records
 * whether to dismiss in mode 1.
 */
package unnamed;

import android.view.View;

import androidx.lifecycle.LifecycleRegistry;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.WeakHashMap;

public final class DeferredAction implements Runnable {

	public boolean done;
	// 0: dispatches a lifecycle event once, 1: settles a swiped view and reports the dismissal
	public final int mode;
	public final Object target;
	public final Object arg;


	public DeferredAction(LifecycleRegistry registry, LifecycleEvent event) {
		mode = 0;
		AppUtils.checkParameterNotNull(registry, "registry");
		AppUtils.checkParameterNotNull(event, "event");
		target = registry;
		arg = event;
	}

	public DeferredAction(SwipeDismissBehavior swipeDismissBehavior, View view, boolean dismiss) {
		mode = 1;
		arg = swipeDismissBehavior;
		target = view;
		done = dismiss;
	}

	@Override
	public final void run() {
		final Object target = this.target;
		final Object arg = this.arg;
		final int m = mode;

		switch (m) {
		case 0:
			if (!done) {
				((LifecycleRegistry) target).handleLifecycleEvent((LifecycleEvent) arg);
				// Set after the dispatch, so running the same instance again does nothing.
				done = true;
			}
			return;
			
		default:
			final ViewAnimator disappearViewAnimator = ((SwipeDismissBehavior) arg).viewDragHelper;
			final View view = (View) target;
			if (disappearViewAnimator != null && disappearViewAnimator.isAnimating()) {
				final WeakHashMap viewMap = ViewHelper.viewMap;
				// Posting this same instance again checks once per frame until the animation ends.
				view.postOnAnimation(this);
			} else if (this.done) {
				final HideOnDetachListener listener = ((SwipeDismissBehavior) arg).listener;
				if (listener != null) {
					listener.hide(view);
				}
			}
		}
	}
}
