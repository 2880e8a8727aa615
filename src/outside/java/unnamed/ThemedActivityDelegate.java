/*
 * Applies an activity's theme through the base helper, then watches the activity's decor view by
 * installing a listener for children being added or removed.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ViewGroup;

public final class ThemedActivityDelegate extends BaseActivityHelper {
    public final ActivityLayoutListener hierarchyListener;

    public ThemedActivityDelegate(Activity activity) {
        super(activity);
        NullChecks.checkParameter(activity, "activity");
        this.hierarchyListener = new ActivityLayoutListener(this, activity);
    }

    @Override // unnamed.BaseActivityHelper
    public final void applyTheme() {
        Activity activity = (Activity) this.activity;
        Resources.Theme theme = activity.getTheme();
        // getTheme is checked for non-null before resolveTheme reads from it with a fresh
        // TypedValue.
        NullChecks.checkExpression(theme, "activity.theme");
        resolveTheme(theme, new TypedValue());
        ((ViewGroup) activity.getWindow().getDecorView()).setOnHierarchyChangeListener(this.hierarchyListener);
    }
}
