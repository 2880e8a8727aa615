/*
 * Callback for MenuModel action item clicks and menu teardown.
 */
package unnamed;

import android.view.MenuItem;

public interface ActionModeCallback {
    void onDestroyActionMode(MenuModel menu);

    boolean onActionItemClicked(MenuModel menu, MenuItem menuItem);
}
