/*
 * Static helper that returns an Activity's OnBackInvokedDispatcher by calling the platform getter
 * directly.
 */
package unnamed;

import android.app.Activity;
import android.window.OnBackInvokedDispatcher;

public abstract class ActivityBackDispatcher {
    public static OnBackInvokedDispatcher getDispatcher(Activity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
