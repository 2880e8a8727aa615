/*
 * Forwards expand and collapse events of a menu item's action view to a wrapped listener. Each
 * incoming MenuItem is first passed through the mapper, so the delegate receives the mapped item
 * rather than the raw one. The delegate's boolean return decides whether the expand or collapse
 * goes ahead.
 */
package unnamed;

import android.view.MenuItem;

public final class MenuItemExpandListenerWrapper implements MenuItem.OnActionExpandListener {
    public final MenuItemMapper menuItemMapper;
    public final MenuItem.OnActionExpandListener delegate;

    public MenuItemExpandListenerWrapper(MenuItemMapper menuItemMapper, MenuItem.OnActionExpandListener onActionExpandListener) {
        this.menuItemMapper = menuItemMapper;
        this.delegate = onActionExpandListener;
    }

    @Override
    public final boolean onMenuItemActionCollapse(MenuItem menuItem) {
        MenuItem mappedItem = menuItemMapper.map(menuItem);
        return delegate.onMenuItemActionCollapse(mappedItem);
    }

    @Override
    public final boolean onMenuItemActionExpand(MenuItem menuItem) {
        MenuItem mappedItem = menuItemMapper.map(menuItem);
        return delegate.onMenuItemActionExpand(mappedItem);
    }
}
