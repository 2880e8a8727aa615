/*
 * Lays out a menu's visible items as action buttons inside an ActionMenuView and moves the rest
 * into an overflow popup. initForMenu has to run first: it picks the slot count from the screen
 * size, creates and measures the overflow button, and sets the pixel budget. flagActionItems then
 * uses those values to mark each item as an action button or not. updateMenuView makes the child
 * views match that marking and adds or removes the overflow button. getItemView builds or reuses
 * item views for both passes, and the popup fields let hideOverflowMenu and onCloseMenu dismiss
 * whatever is open.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;

import java.util.ArrayList;

public final class ActionMenuPresenter implements MenuPresenter {
    /**
     * Created lazily by initForMenu or updateMenuView; while it is a child of menuView,
     * updateMenuView's cleanup loop steps over it instead of removing it.
     */
    public OverflowMenuButton showOverflowMenu;
    /**
     * Set by initForMenu to between 2 and 5 from the screen size; flagActionItems copies it and
     * may lower its copy, never this field.
     */
    public int maxActionItems;
    /**
     * Pixel budget for action buttons: half the screen width, less the overflow button's measured
     * width when overflow is reserved.
     */
    public int availableWidth;
    /**
     * When true, a single hidden item among the visible ones makes flagActionItems allow zero
     * action slots, so only required items become buttons.
     */
    public boolean strictWidthLimit;
    /**
     * Group ids that already have an action button in the current flagActionItems pass; cleared at
     * the start of every pass.
     */
    public final SparseBooleanArray seenGroupIds;
    /**
     * One PopupCallback shared by every item view, created the first time getItemView needs it.
     */
    public PopupCallback globalPopupCallback;
    public final ActionRunnable openSubMenu;
    public final Context appContext;
    public Context context;
    public MenuBuilder menu;
    public ActionSubmenuPopup overflowPopup;
    /**
     * Set by onSubMenuSelected; onCloseMenu dismisses it if it is still showing.
     */
    public ActionSubmenuPopup subMenuPopup;
    /**
     * Pending open posted by showOverflowMenu; while non-null, further calls do not post again,
     * and hideOverflowMenu cancels it and resets it to null.
     */
    public OpenOverflowRunnable showOverflowRunnable;
    public MenuPresenter.Callback callback;
    public final LayoutInflater inflater;
    public MenuView menuView;
    public final int overflowLayoutId;
    public final int itemLayoutId;
    public int halfScreenWidth;
    public boolean reserveOverflow;
    /**
     * When false, initForMenu forces reserveOverflow to true, so overflow is reserved by default.
     */
    public boolean reserveOverflowSet;
    /**
     * Icon waiting for the overflow button; initForMenu applies it only to a newly created button
     * and then clears both fields.
     */
    public Drawable overflowIcon;
    public boolean overflowIconSet;

    /**
     * Closes the overflow first (or cancels a pending open), then any submenu popup, and only then
     * forwards to the callback, so the host hears of the close after the popups are gone.
     */
    @Override
    public final void onCloseMenu(MenuBuilder menuBuilder, boolean z) {
        hideOverflowMenu();
        MenuPopupHelper menuPopupHelper = this.subMenuPopup;
        if (menuPopupHelper != null && menuPopupHelper.isShowing()) {
            menuPopupHelper.popup.dismiss();
        }
        MenuPresenter.Callback callback = this.callback;
        if (callback != null) {
            callback.onCloseMenu(menuBuilder, z);
        }
    }

    /**
     * Items whose own action view is set and not collapsible are returned as they are; otherwise a
     * MenuItemView is reused or inflated and wired to the ActionMenuView as its invoker, along
     * with the shared popup callback.
     */
    public final View getItemView(MenuItemImpl menuItemImpl, View view, ViewGroup viewGroup) {
        View actionView = menuItemImpl.getActionView();
        if (actionView == null || menuItemImpl.hasCollapsibleActionView()) {
            // updateMenuView passes the current child so it can be reused; flagActionItems passes
            // null, so each measuring call inflates a fresh, unattached view.
            MenuItemView menuItemView = view instanceof MenuItemView ? (MenuItemView) view : (MenuItemView) this.inflater.inflate(this.itemLayoutId, viewGroup, false);
            menuItemView.initialize(menuItemImpl);
            ActionMenuView actionMenuView = (ActionMenuView) this.menuView;
            ActionMenuItemView actionMenuItemView = (ActionMenuItemView) menuItemView;
            actionMenuItemView.setItemInvoker(actionMenuView);
            if (this.globalPopupCallback == null) {
                this.globalPopupCallback = new PopupCallback(this);
            }
            actionMenuItemView.setPopupCallback(this.globalPopupCallback);
            actionView = (View) menuItemView;
        }
        // 8 is View.GONE and 0 is View.VISIBLE, so hidden items take up no space.
        actionView.setVisibility(menuItemImpl.hidden ? 8 : 0);
        ActionMenuView actionMenuView2 = (ActionMenuView) viewGroup;
        ViewGroup.LayoutParams layoutParams = actionView.getLayoutParams();
        actionMenuView2.getClass();
        // Foreign layout params are converted through ActionMenuView.k so the parent gets the
        // param type it uses; params already of that type are kept.
        if (!(layoutParams instanceof ActionMenuLayoutParams)) {
            actionView.setLayoutParams(ActionMenuView.k(layoutParams));
        }
        return actionView;
    }

    /**
     * Makes two passes over the visible items: the first counts required (bit 2) and requested
     * (bit 1) items, the second marks each item as an action button within the slot and width
     * budgets. Always returns true.
     */
    @Override
    public final boolean flagActionItems() {
        ArrayList arrayList;
        int itemCount;
        MenuBuilder menuBuilder = this.menu;
        if (menuBuilder != null) {
            arrayList = menuBuilder.getVisibleItems();
            itemCount = arrayList.size();
        } else {
            arrayList = null;
            itemCount = 0;
        }
        int maxActions = this.maxActionItems;
        int widthLimit = this.availableWidth;
        // Size 0 with mode UNSPECIFIED, so each measured view reports its natural width.
        int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        ViewGroup viewGroup = (ViewGroup) this.menuView;
        boolean hasOverflowItems = false;
        int requiredItems = 0;
        int requestedItems = 0;
        for (int index = 0; index < itemCount; index++) {
            MenuItemImpl item = (MenuItemImpl) arrayList.get(index);
            int showAsAction = item.showAsAction;
            if ((showAsAction & 2) == 2) {
                requiredItems++;
            } else if ((showAsAction & 1) == 1) {
                requestedItems++;
            } else {
                hasOverflowItems = true;
            }
            // A single hidden item is enough to drop the slot count to zero for the rest of this
            // call.
            if (this.strictWidthLimit && item.hidden) {
                maxActions = 0;
            }
        }
        // Keep one slot free for the overflow button when it will be shown.
        if (this.reserveOverflow && (hasOverflowItems || requestedItems + requiredItems > maxActions)) {
            maxActions--;
        }
        // Required items take their slots up front. Example: 4 slots with overflow reserved, 1
        // required and 4 requested; 5 > 4 lowers the slots to 3, which leaves 2 for requested
        // items.
        int remainingActions = maxActions - requiredItems;
        SparseBooleanArray sparseBooleanArray = this.seenGroupIds;
        sparseBooleanArray.clear();
        // Width of the first item measured. A requested item still fits while its remaining width
        // plus this value is above zero, so the budget may go negative by less than one item
        // width.
        int firstItemWidth = 0;
        for (int index = 0; index < itemCount; index++) {
            MenuItemImpl menuItemImpl = (MenuItemImpl) arrayList.get(index);
            int showAsAction = menuItemImpl.showAsAction;
            boolean required = (showAsAction & 2) == 2;
            int groupId = menuItemImpl.groupId;
            if (required) {
                // Required items always become buttons and are charged against widthLimit even
                // past zero; a negative limit then fails the widthLeft > 0 test for every later
                // requested item.
                View itemView = getItemView(menuItemImpl, null, viewGroup);
                itemView.measure(makeMeasureSpec, makeMeasureSpec);
                int measuredWidth = itemView.getMeasuredWidth();
                widthLimit -= measuredWidth;
                if (firstItemWidth == 0) {
                    firstItemWidth = measuredWidth;
                }
                if (groupId != 0) {
                    sparseBooleanArray.put(groupId, true);
                }
                menuItemImpl.setIsActionButton(true);
            } else if ((showAsAction & 1) == 1) {
                boolean groupShown = sparseBooleanArray.get(groupId);
                int widthLeft = widthLimit;
                // A requested item is considered when a slot is left or its group already shows a
                // button, and only while some width remains.
                boolean fits = (remainingActions > 0 || groupShown) && widthLeft > 0;
                boolean isAction = fits;
                if (fits) {
                    View itemView2 = getItemView(menuItemImpl, null, viewGroup);
                    itemView2.measure(makeMeasureSpec, makeMeasureSpec);
                    int measuredWidth2 = itemView2.getMeasuredWidth();
                    int widthAfter = widthLeft - measuredWidth2;
                    widthLeft = widthAfter;
                    if (firstItemWidth == 0) {
                        firstItemWidth = measuredWidth2;
                        widthLeft = widthAfter;
                    }
                    boolean stillFits = fits;
                    // Example: widthLeft 100, item 150, firstItemWidth 120: -50 + 120 = 70 > 0, so
                    // it stays a button. For the first measured item this sum equals widthLeft,
                    // which is already positive, so that item always fits.
                    if (widthAfter + firstItemWidth <= 0) {
                        stillFits = false;
                    }
                    isAction = stillFits;
                }
                // Items in group 0 never enter the map, so they are judged one by one.
                if (isAction && groupId != 0) {
                    sparseBooleanArray.put(groupId, true);
                } else if (groupShown) {
                    // The group no longer fits: move its earlier items back to the overflow.
                    sparseBooleanArray.put(groupId, false);
                    // Every earlier member of the group is unmarked, and each one that was a
                    // button gives its slot back to remainingActions.
                    for (int previous = 0; previous < index; previous++) {
                        MenuItemImpl menuItemImpl2 = (MenuItemImpl) arrayList.get(previous);
                        if (menuItemImpl2.groupId == groupId) {
                            if (menuItemImpl2.isActionButton()) {
                                remainingActions++;
                            }
                            menuItemImpl2.setIsActionButton(false);
                        }
                    }
                }
                if (isAction) {
                    remainingActions--;
                }
                menuItemImpl.setIsActionButton(isAction);
                // Any width measured above is charged even when the item was rejected by the slack
                // test.
                widthLimit = widthLeft;
            } else {
                menuItemImpl.setIsActionButton(false);
            }
        }
        return true;
    }

    /**
     * Returning false means this presenter never expands action views itself.
     */
    @Override
    public final boolean collapseItemActionView(MenuItemImpl menuItemImpl) {
        return false;
    }

    @Override
    public final void setCallback(MenuPresenter.Callback callback) {
        this.callback = callback;
    }

    /**
     * A pending open has priority: it is cancelled and true is returned without touching the
     * popup. Otherwise the result is true whenever an overflow popup object exists, whether or not
     * it was showing, and false when none exists.
     */
    public final boolean hideOverflowMenu() {
        OpenOverflowRunnable runnable = this.showOverflowRunnable;
        if (runnable != null) {
            MenuView menuView = this.menuView;
            if (menuView != null) {
                ((View) menuView).removeCallbacks(runnable);
                this.showOverflowRunnable = null;
                return true;
            }
        }
        MenuPopupHelper menuPopupHelper2 = this.overflowPopup;
        if (menuPopupHelper2 == null) {
            return false;
        }
        if (menuPopupHelper2.isShowing()) {
            menuPopupHelper2.popup.dismiss();
        }
        return true;
    }

    /**
     * Returning false means this presenter never collapses action views itself.
     */
    @Override
    public final boolean expandItemActionView(MenuItemImpl menuItemImpl) {
        return false;
    }

    /**
     * Makes menuView's children match the action-button marking, then shows or removes the
     * overflow button. Children are matched by position: for items A (button), B (not) and C
     * (button), A goes to child 0 and C to child 1, and B uses no position.
     */
    @Override
    public final void updateMenuView() {
        ArrayList arrayList = null;
        ViewGroup viewGroup = (ViewGroup) this.menuView;
        if (viewGroup != null) {
            MenuBuilder menuBuilder = this.menu;
            int childIndex = 0;
            int itemIndex = 0;
            if (menuBuilder != null) {
                menuBuilder.refreshItems();
                ArrayList visibleItems = this.menu.getVisibleItems();
                int size = visibleItems.size();
                int nextChild = 0;
                while (itemIndex < size) {
                    MenuItemImpl menuItemImpl = (MenuItemImpl) visibleItems.get(itemIndex);
                    int followingChild = nextChild;
                    if (menuItemImpl.isActionButton()) {
                        View childAt = viewGroup.getChildAt(nextChild);
                        MenuItemImpl itemData = childAt instanceof MenuItemView ? ((MenuItemView) childAt).getItemData() : null;
                        View itemView = getItemView(menuItemImpl, childAt, viewGroup);
                        // A view that now shows a different item has its pressed state cleared and
                        // its drawable animations jumped, so state from the old item is not shown.
                        if (menuItemImpl != itemData) {
                            itemView.setPressed(false);
                            itemView.jumpDrawablesToCurrentState();
                        }
                        // A newly inflated view or one taken from another parent must be detached
                        // first, because ViewGroup.addView throws if the child already has a
                        // parent.
                        if (itemView != childAt) {
                            ViewGroup viewGroup2 = (ViewGroup) itemView.getParent();
                            if (viewGroup2 != null) {
                                viewGroup2.removeView(itemView);
                            }
                            ((ViewGroup) this.menuView).addView(itemView, nextChild);
                        }
                        followingChild = nextChild + 1;
                    }
                    itemIndex++;
                    nextChild = followingChild;
                }
                childIndex = nextChild;
            }
            // Drop leftover children, keeping only the overflow button.
            while (childIndex < viewGroup.getChildCount()) {
                // Only the index moves past the overflow button; removeViewAt shifts the later
                // children down, so the index stays the same after a removal.
                if (viewGroup.getChildAt(childIndex) == this.showOverflowMenu) {
                    childIndex++;
                } else {
                    viewGroup.removeViewAt(childIndex);
                }
            }
        }
        ((View) this.menuView).requestLayout();
        MenuBuilder menuBuilder2 = this.menu;
        if (menuBuilder2 != null) {
            menuBuilder2.refreshItems();
            ArrayList arrayList2 = menuBuilder2.allItems;
            int size2 = arrayList2.size();
            for (int index = 0; index < size2; index++) {
                ItemActionProvider actionProvider = ((MenuItemImpl) arrayList2.get(index)).actionProvider;
            }
        }
        MenuBuilder menuBuilder3 = this.menu;
        if (menuBuilder3 != null) {
            // This list decides whether the overflow button is needed: any size above one needs
            // it, and a single entry needs it only when that item is not hidden.
            menuBuilder3.refreshItems();
            arrayList = menuBuilder3.actionItems;
        }
        boolean needsOverflow = false;
        if (this.reserveOverflow && arrayList != null) {
            int size3 = arrayList.size();
            if (size3 == 1) {
                needsOverflow = !((MenuItemImpl) arrayList.get(0)).hidden;
            } else if (size3 > 0) {
                needsOverflow = true;
            }
        }
        OverflowMenuButton overflowMenuButton = this.showOverflowMenu;
        if (!needsOverflow) {
            if (overflowMenuButton != null) {
                ViewParent parent = overflowMenuButton.getParent();
                MenuView menuView = this.menuView;
                if (parent == menuView) {
                    ((ViewGroup) menuView).removeView(this.showOverflowMenu);
                }
            }
        } else {
            // The button may be missing here if initForMenu ran while overflow was not reserved.
            if (overflowMenuButton == null) {
                this.showOverflowMenu = new OverflowMenuButton(this, this.appContext);
            }
            ViewGroup viewGroup3 = (ViewGroup) this.showOverflowMenu.getParent();
            if (viewGroup3 != this.menuView) {
                if (viewGroup3 != null) {
                    viewGroup3.removeView(this.showOverflowMenu);
                }
                ActionMenuView actionMenuView = (ActionMenuView) this.menuView;
                OverflowMenuButton overflowMenuButton2 = this.showOverflowMenu;
                actionMenuView.getClass();
                // New params from ActionMenuView.j are flagged as the overflow button's params
                // before the button is added.
                ActionMenuLayoutParams layoutParams = ActionMenuView.j();
                layoutParams.isOverflowButton = true;
                actionMenuView.addView(overflowMenuButton2, layoutParams);
            }
        }
        ((ActionMenuView) this.menuView).setOverflowReserved(this.reserveOverflow);
    }

    /**
     * Sets slot and width budgets from the device configuration. Example: a screen 411dp wide and
     * 731dp tall with a smallest width of 411 matches no larger tier and 411 ≥ 360, so it gets 3
     * slots; a screen 800dp wide gets 5.
     */
    @Override
    public final void initForMenu(Context context, MenuBuilder menuBuilder) {
        this.context = context;
        LayoutInflater.from(context);
        this.menu = menuBuilder;
        Resources resources = context.getResources();
        if (!this.reserveOverflowSet) {
            this.reserveOverflow = true;
        }
        // Pixels, not dp: a 1080px-wide screen gives 540, and the overflow button's width is taken
        // from this below.
        this.halfScreenWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
        Configuration configuration = context.getResources().getConfiguration();
        int screenWidthDp = configuration.screenWidthDp;
        int screenHeightDp = configuration.screenHeightDp;
        // Number of action slots grows with the screen size.
        int maxItems = 2;
        if (configuration.smallestScreenWidthDp > 600 || screenWidthDp > 600 || ((screenWidthDp > 960 && screenHeightDp > 720) || (screenWidthDp > 720 && screenHeightDp > 960))) {
            maxItems = 5;
        } else if (screenWidthDp >= 500 || ((screenWidthDp > 640 && screenHeightDp > 480) || (screenWidthDp > 480 && screenHeightDp > 640))) {
            maxItems = 4;
        } else if (screenWidthDp >= 360) {
            maxItems = 3;
        }
        this.maxActionItems = maxItems;
        int width = this.halfScreenWidth;
        if (this.reserveOverflow) {
            // The button is created and measured only once; later calls reuse its measured width.
            if (this.showOverflowMenu == null) {
                OverflowMenuButton overflowMenuButton = new OverflowMenuButton(this, this.appContext);
                this.showOverflowMenu = overflowMenuButton;
                if (this.overflowIconSet) {
                    overflowMenuButton.setImageDrawable(this.overflowIcon);
                    this.overflowIcon = null;
                    this.overflowIconSet = false;
                }
                int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
                this.showOverflowMenu.measure(makeMeasureSpec, makeMeasureSpec);
            }
            width -= this.showOverflowMenu.getMeasuredWidth();
        } else {
            // Without reserved overflow the button is dropped and the whole half width goes to
            // items.
            this.showOverflowMenu = null;
        }
        this.availableWidth = width;
        float density = resources.getDisplayMetrics().density;
    }

    /**
     * True only while an overflow popup object exists and reports that it is showing.
     */
    public final boolean isOverflowMenuShowing() {
        MenuPopupHelper menuPopupHelper = this.overflowPopup;
        return menuPopupHelper != null && menuPopupHelper.isShowing();
    }

    /**
     * Opens a submenu as a popup anchored to the action button of its top-level item. It returns
     * false when the submenu has no visible items or that item has no button view in menuView (for
     * example when it is in the overflow), and true otherwise, with or without a callback.
     */
    @Override
    public final boolean onSubMenuSelected(SubMenuBuilder subMenuBuilder) {
        View view;
        if (!subMenuBuilder.hasVisibleItems()) {
            return false;
        }
        // Walk up to the submenu that hangs directly off this presenter's menu.
        SubMenuBuilder subMenuBuilder2 = subMenuBuilder;
        // The loop relies on the parent chain reaching this presenter's menu.
        while (subMenuBuilder2.parentMenu != this.menu) {
            subMenuBuilder2 = (SubMenuBuilder) subMenuBuilder2.parentMenu;
        }
        MenuItemImpl menuItemImpl = subMenuBuilder2.item;
        ViewGroup viewGroup = (ViewGroup) this.menuView;
        if (viewGroup == null) {
            view = null;
        } else {
            int childCount = viewGroup.getChildCount();
            int childIndex = 0;
            while (true) {
                view = null;
                if (childIndex < childCount) {
                    View childAt = viewGroup.getChildAt(childIndex);
                    // The anchor is the child bound to the top-level item, not to the submenu that
                    // was selected.
                    if ((childAt instanceof MenuItemView) && ((MenuItemView) childAt).getItemData() == menuItemImpl) {
                        view = childAt;
                        break;
                    }
                    childIndex++;
                } else {
                    break;
                }
            }
        }
        if (view == null) {
            return false;
        }
        subMenuBuilder.item.getClass();
        int size = subMenuBuilder.items.size();
        // The scan stops at the first visible item with an icon; if one is found, icons are forced
        // on for every row in the popup.
        boolean hasIcon = false;
        int itemIndex = 0;
        while (true) {
            if (itemIndex >= size) {
                break;
            }
            MenuItem item = subMenuBuilder.getItem(itemIndex);
            if (item.isVisible() && item.getIcon() != null) {
                hasIcon = true;
                break;
            }
            itemIndex++;
        }
        ActionSubmenuPopup actionSubmenuPopup = new ActionSubmenuPopup(this, this.context, subMenuBuilder, view);
        this.subMenuPopup = actionSubmenuPopup;
        actionSubmenuPopup.hasIcon = hasIcon;
        MenuPopup menuPopup = actionSubmenuPopup.popup;
        if (menuPopup != null) {
            menuPopup.setForceShowIcon(hasIcon);
        }
        MenuPopupHelper menuPopupHelper = this.subMenuPopup;
        // An already showing popup is left as it is; otherwise it is shown with zero offsets.
        if (!menuPopupHelper.isShowing()) {
            if (menuPopupHelper.anchorView == null) {
                throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
            }
            menuPopupHelper.show(0, 0, false, false);
        }
        MenuPresenter.Callback callback = this.callback;
        if (callback != null) {
            callback.onOpenSubMenu(subMenuBuilder);
            return true;
        }
        return true;
    }

    /**
     * Opens the overflow only when overflow is reserved and not already showing, the menu and view
     * exist, no open is pending, and the action list is not empty. The popup is anchored on the
     * overflow button and opened through a posted runnable, so true means it was scheduled, not
     * yet shown.
     */
    public final boolean showOverflowMenu() {
        if (this.reserveOverflow && !isOverflowMenuShowing()) {
            MenuBuilder menuBuilder = this.menu;
            if (menuBuilder != null && this.menuView != null && this.showOverflowRunnable == null) {
                menuBuilder.refreshItems();
                if (!menuBuilder.actionItems.isEmpty()) {
                    ActionSubmenuPopup actionSubmenuPopup = new ActionSubmenuPopup(this, this.context, this.menu, this.showOverflowMenu);
                    // The runnable is stored before it is posted, so hideOverflowMenu can cancel
                    // it before it runs.
                    OpenOverflowRunnable runnable = this.showOverflowRunnable = new OpenOverflowRunnable(this, 0, actionSubmenuPopup);
                    ((View) this.menuView).post(runnable);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the given context for creating overflow buttons, together with an inflater and the
     * layout resource ids used for item views.
     */
    public ActionMenuPresenter(Context context) {
        this.appContext = context;
        this.inflater = LayoutInflater.from(context);
        this.overflowLayoutId = 2131558403;
        this.itemLayoutId = 2131558402;
        SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
        this.seenGroupIds = sparseBooleanArray;
        this.openSubMenu = new ActionRunnable(0, this);
    }
}
