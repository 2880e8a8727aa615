package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import ir.jalleno.boshruyeh.MainActivity;
import ir.jalleno.boshruyeh.OnboardingActivity;
import ir.jalleno.boshruyeh.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes a back press by kind to the object in target; callbacks starts empty and enabled is set
 * at construction.
 */
public final class BackPressCallback {
	public boolean enabled;
	public DismissCallback owner;
	public final CopyOnWriteArrayList callbacks;
	public int kind;
	public Object target;

	public BackPressCallback(boolean enabled) {
		this.enabled = enabled;
		callbacks = new CopyOnWriteArrayList();
	}

	public BackPressCallback(WebNavigator s) {
		this(false);
		kind = 0;
		target = s;
	}

	/**
	 * dispatch casts target according to kind, so kind must match the target's actual type.
	 */
	public BackPressCallback(ComponentHolder s, int i) {
		this(true);
		kind = i;
		target = s;
	}

	public final void dispatch() {
		// kind picks the owner: 0 = WebNavigator, 1 = MainActivity, otherwise OnboardingActivity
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
			case 1: {
				MainActivity owner = (MainActivity) this.target;
				if (owner.customView != null) {
					MainActivity.hideCustomView(owner);
				} else if (owner.inCall) {
					owner.enterPipOrBackground();
				} else {
					View noticesSwipe = owner.noticesSwipe;
					if (noticesSwipe == null)
						AppUtils.throwUninitialized("noticesSwipe");
					else if (noticesSwipe.getVisibility() == 0) {
						owner.hideNotices();
						owner.selectTab(owner.selectedTabId);
					} else {
						WebView web = owner.web;
						if (web == null)
							AppUtils.throwUninitialized("web");
						else if (web.canGoBack()) {
							WebView web2 = owner.web;
							if (web2 == null)
								AppUtils.throwUninitialized("web");
							web2.goBack();
						} else if (System.currentTimeMillis() - owner.lastAvatarFetch < 2000) {
							owner.finish();
						} else {
							owner.lastAvatarFetch = System.currentTimeMillis();
							Toast.makeText(owner, R.string.ai_back_app, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			}
			default: {
				OnboardingActivity owner = (OnboardingActivity) this.target;
				int i = owner.currentPage;
				// Each press goes back one page; on page 0 the activity finishes.
				if (i > 0) {
					owner.showPage(i - 1);
				} else {
					owner.finish();
				}
				break;
			}
		}
	}
}
