// Out of the build: the parts of BackPressCallback that are FragmentManager's own back callback
// (androidx.fragment internals). The app's kinds 1 and 3 stay in BackPressCallback.
package unnamed;

public final class BackPressCallbackLib {
	public boolean enabled;
	public DismissCallback owner;
	public final CopyOnWriteArrayList callbacks;

	public BackPressCallback(boolean enabled) {
		this.enabled = enabled;
		callbacks = new CopyOnWriteArrayList();
	}

	public BackPressCallback(WebNavigator s) {
		this(false);
		kind = 0;
		target = s;
	}

	public final void dispatch() {
		switch (kind) {
			case 0: {
				WebNavigator owner = (WebNavigator) this.target;
				owner.setLoading(true);
				// When the navigator state is enabled it steps back in history; otherwise it stops
				// the loader.
				if (owner.state.enabled) {
					owner.navigateHistoryBack();
				} else {
					owner.loader.stop();
				}
				break;
			}
		}
	}
}
