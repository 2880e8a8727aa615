/*
 * Listener that copies the bottom, left and right window insets into its TransientBar and then
 * updates the bar's margins, returning the insets unchanged.
 */
package unnamed;

import android.view.View;

public final class HideOnDetachListener implements InsetsListener {
    public final TransientBar bar;

    public HideOnDetachListener(TransientBar transientBar) {
        this.bar = transientBar;
    }

    public void hide(View view) {
        // The view is set to GONE (8) only while it has a parent. The dismiss with code 0 is
        // dispatched either way.
        if (view.getParent() != null) {
            view.setVisibility(8);
        }
        bar.dispatchDismiss(0);
    }

    @Override // unnamed.InsetsListener
    public final WindowInsetsInfo onApplyInsets(View view, WindowInsetsInfo insets) {
        int bottom = insets.getBottomInset();
        TransientBar transientBar = this.bar;
        transientBar.bottomInset = bottom;
        transientBar.leftInset = insets.getLeftInset();
        transientBar.rightInset = insets.getRightInset();
        transientBar.updateMargins();
        return insets;
    }
}
