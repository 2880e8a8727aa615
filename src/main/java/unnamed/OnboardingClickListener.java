/*
 * Handles clicks on onboarding controls. Action 0 moves to the next page, or finishes onboarding
 * when the last page is showing. Any other action finishes onboarding at once.
 */
package unnamed;

import android.view.View;

import ir.jalleno.boshruyeh.OnboardingActivity;

public final class OnboardingClickListener implements View.OnClickListener {
    public final int action;
    public final OnboardingActivity activity;

    public OnboardingClickListener(OnboardingActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        OnboardingActivity onboardingActivity = this.activity;
        switch (i) {
            case 0:
                AppUtils.checkParameterNotNull(onboardingActivity, "this$0");
                // With 3 pages and currentPage 1, the test is 1 < 2, so page 2 is shown. A click
                // on page 2 gives 2 < 2, which is false, so onboarding finishes.
                if (onboardingActivity.currentPage < onboardingActivity.pages.size() - 1) {
                    onboardingActivity.showPage(onboardingActivity.currentPage + 1);
                    return;
                } else {
                    onboardingActivity.finishOnboarding();
                    return;
                }
            default:
                AppUtils.checkParameterNotNull(onboardingActivity, "this$0");
                onboardingActivity.finishOnboarding();
                return;
        }
    }
}
