/*
 * Links a menu to the dialog that shows it. Clicking a row runs the matching menu item, and
 * dismissing the dialog closes the menu through the presenter. Closing the menu dismisses the
 * dialog, and a full Menu or Back key press closes both. The menu, adapter and dialog fields must
 * be set before the dialog is used. Only onMenuClosed checks dialog for null, and no handler
 * checks menu or adapter.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

public final class MenuDialogListener implements DialogInterface.OnKeyListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener, MenuCallback {
    public MenuBuilder menu;
    public MenuPresenter adapter;
    public AlertDialogBase dialog;

    @Override
    public final boolean onOpenSubMenu(MenuBuilder menuBuilder) {
        return false;
    }

    @Override
    public final void onMenuClosed(MenuBuilder menuBuilder, boolean z) {
        // Dismisses only when the flag is set or the closed menu is this dialog's own menu.
        // Another menu closing with the flag false leaves the dialog open.
        if (z || menuBuilder == this.menu) {
            AlertDialogBase alertDialogBase = this.dialog;
            if (alertDialogBase != null) {
                alertDialogBase.dismiss();
            }
        }
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MenuPresenter menuPresenter = this.adapter;
        // The menu adapter is created on the first click, so that row i can be mapped to a menu
        // item.
        if (menuPresenter.menuAdapter == null) {
            menuPresenter.menuAdapter = new MenuAdapter(menuPresenter);
        }
        this.menu.performItem(menuPresenter.menuAdapter.getItem(i), null, 0);
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        this.adapter.onCloseMenu(this.menu, true);
    }

    @Override // android.content.DialogInterface.OnKeyListener
    public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        Window window;
        View decorView;
        KeyEvent.DispatcherState keyDispatcherState;
        View decorView2;
        KeyEvent.DispatcherState keyDispatcherState2;
        MenuBuilder menuBuilder = this.menu;
        // Key codes 82 and 4 are Menu and Back. Every window, decor view and dispatcher-state
        // check must pass, or the key falls through to shortcut handling.
        if ((i == 82 || i == 4) && (window = this.dialog.getWindow()) != null && (decorView = window.getDecorView()) != null && (keyDispatcherState = decorView.getKeyDispatcherState()) != null) {
            // The first down press (action 0, repeat count 0) starts tracking and consumes the
            // event. A tracked, uncanceled up (action 1) closes the menu and dismisses the dialog.
            if (keyEvent.getAction() == 0 && keyEvent.getRepeatCount() == 0) {
                keyDispatcherState.startTracking(keyEvent, this);
                return true;
            } else if (keyEvent.getAction() == 1 && !keyEvent.isCanceled() && (window = this.dialog.getWindow()) != null && (decorView2 = window.getDecorView()) != null && (keyDispatcherState2 = decorView2.getKeyDispatcherState()) != null && keyDispatcherState2.isTracking(keyEvent)) {
                menuBuilder.close(true);
                dialogInterface.dismiss();
                return true;
            }
        }
        // Other keys, repeats and untracked up events are offered to the menu as shortcuts.
        return menuBuilder.performShortcut(i, keyEvent, 0);
    }
}
