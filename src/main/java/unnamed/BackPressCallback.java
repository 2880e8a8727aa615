/*
 * Runs the back press for the activity held in target. On the main screen each press undoes the
 * most recent state first, in this order: leave a fullscreen custom view, call
 * enterPipOrBackground during a call, close the notices panel, go back in web history. Only when
 * none of these applies does it ask for a second press within two seconds before finishing. On
 * onboarding it steps back one page and finishes from the first.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import ir.jalleno.boshruyeh.MainActivity;
import ir.jalleno.boshruyeh.OnboardingActivity;
import ir.jalleno.boshruyeh.R;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;

/**
 * Routes a back press by kind to the activity in target: 1 the main screen's back chain, 3 the
 * onboarding pages.
 */
public final class BackPressCallback extends OnBackPressedCallback {
	public int kind;
	public Object target;


	public BackPressCallback(FragmentActivity activity, int kind) {
		// Passing true makes the callback enabled from the start, so it receives back presses as
		// soon as it is registered.
		super(true);
		this.kind = kind;
		target = activity;
	}

	@Override
	public final void handleOnBackPressed() {
		dispatch();
	}

	public final void dispatch() {
		// kind picks the owner: 1 = MainActivity, otherwise OnboardingActivity
		switch (kind) {
			case 1: {
				MainActivity owner = (MainActivity) this.target;
				if (owner.customView != null) {
					owner.exitFullscreen();
				} else if (owner.inCall) {
					owner.enterPipOrBackground();
				} else {
					View noticesSwipe = owner.noticesSwipe;
					if (noticesSwipe == null)
						AppUtils.throwUninitialized("noticesSwipe");
					else if (noticesSwipe.getVisibility() == View.VISIBLE) {
						owner.setNoticesVisible(false);
						// After the notices panel is hidden, the tab that was already selected is
						// selected again.
						owner.selectTab(owner.selectedTab);
					} else {
						WebView web = owner.web;
						if (web == null)
							AppUtils.throwUninitialized("web");
						else if (web.canGoBack()) {
							WebView web2 = owner.web;
							if (web2 == null)
								AppUtils.throwUninitialized("web");
							web2.goBack();
						} else if (System.currentTimeMillis() - owner.lastBackPress < 2000) {
							owner.finish();
						} else {
							owner.lastBackPress = System.currentTimeMillis();
							Toast.makeText(owner, R.string.ai_back_app, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			}
			default: {
				OnboardingActivity owner = (OnboardingActivity) this.target;
				int i = owner.currentPage;
				// Example: a press on page 2 shows page 1, and a press on page 0 finishes the
				// activity.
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
