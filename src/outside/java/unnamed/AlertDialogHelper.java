/*
 * Holds the state for building an alert dialog. Layout resource ids and spacing are read from the
 * theme once, at construction. The title, message, icon, list and the three buttons' text, icons
 * and click messages are filled in later, with setButton setting the button fields. Button clicks
 * travel as Messages obtained from a holder that keeps only a weak reference to the dialog. The
 * static helpers search or inflate parts of the view tree when content panels are prepared.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;
import androidx.core.widget.NestedScrollView;

import java.lang.ref.WeakReference;

public final class AlertDialogHelper {
    public final AlertDialogBase dialog;
    public final Window window;
    public final boolean showTitle;
    public final int listItemLayout;
    public final int listLayout;
    public final int multiChoiceLayout;
    public Button negativeButton;
    public CharSequence negativeText;
    public Button neutralButton;
    public CharSequence neutralText;
    public NestedScrollView scrollView;
    public View customView;
    public final int dialogLayout;
    public final Context context;
    public final int buttonSpacing;
    public CharSequence message;
    public ListAdapter listAdapter;
    public View customPanel;
    public ImageView iconView;
    public Drawable positiveIcon;
    public Drawable neutralIcon;
    public Message neutralMessage;
    public int checkedItemPosition;
    public int viewSpacing;
    public Drawable negativeIcon;
    public boolean dismissed;
    public Button positiveButton;
    public Drawable icon;
    public TextView titleView;
    public final ButtonHandler buttonHandler;
    public Message positiveMessage;
    public Message negativeMessage;
    public int checkedItem;
    public CharSequence title;
    public TextView messageView;
    public CharSequence positiveText;
    public AlertController$RecycleListView listView;
    public final DialogReference dialogRef;

    public AlertDialogHelper(Context context, AlertDialogBase dialog, Window window) {
        this.dismissed = false;
        this.viewSpacing = 0;
        // Starts at -1, so no list position counts as checked until one is set.
        this.checkedItemPosition = -1;
        this.buttonHandler = new ButtonHandler(1, this);
        this.context = context;
        this.dialog = dialog;
        this.window = window;
        DialogReference reference = new DialogReference();
        // Because the reference is weak, the dialog can be garbage collected while click Messages
        // that point back to it still exist.
        reference.ref = new WeakReference<AlertDialogBase>(dialog);
        this.dialogRef = reference;
        // Each index read below is a position in the StyleableAttrs.alertDialog array. A resource
        // id defaults to 0 and the boolean defaults to true when the theme does not set them.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(null, StyleableAttrs.alertDialog, 2130903081, 0);
        this.dialogLayout = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.getResourceId(2, 0);
        this.listLayout = obtainStyledAttributes.getResourceId(4, 0);
        obtainStyledAttributes.getResourceId(5, 0);
        this.listItemLayout = obtainStyledAttributes.getResourceId(7, 0);
        this.multiChoiceLayout = obtainStyledAttributes.getResourceId(3, 0);
        this.showTitle = obtainStyledAttributes.getBoolean(6, true);
        this.buttonSpacing = obtainStyledAttributes.getDimensionPixelSize(1, 0);
        // Every value needed is copied into a field before this call, because a TypedArray must
        // not be read after it is recycled.
        obtainStyledAttributes.recycle();
        dialog.getDelegate().applyStyle(1);
    }

    /**
     * Depth-first search for any view in the subtree that reports itself as a text editor.
     * Children are visited from last to first, and the search stops at the first match. A view
     * that is not a ViewGroup ends that branch.
     */
    public static boolean hasTextEditor(View view) {
        if (view.onCheckIsTextEditor()) {
            return true;
        }
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        int childCount = viewGroup.getChildCount();
        while (childCount > 0) {
            childCount--;
            if (hasTextEditor(viewGroup.getChildAt(childCount))) {
                return true;
            }
        }
        return false;
    }

    /**
     * When view is null, view2 is used, and it is inflated first if it is a ViewStub. Otherwise
     * view wins: view2 is removed from its parent so it leaves the layout, and view is inflated if
     * it is a stub. If both are null, null is returned.
     */
    public static ViewGroup inflateContainer(View view, View view2) {
        if (view == null) {
            view = view2 instanceof ViewStub ? ((ViewStub) view2).inflate() : view2;
            return (ViewGroup) view;
        }
        if (view2 != null) {
            ViewParent parent = view2.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view2);
            }
        }
        if (view instanceof ViewStub) {
            view = ((ViewStub) view).inflate();
        }
        return (ViewGroup) view;
    }

    /**
     * The button id must be -3, -2 or -1, which are the neutral, negative and positive constants
     * of DialogInterface. Any other id throws. Setting a button always clears its icon.
     */
    public final void setButton(int i, CharSequence charSequence, DialogInterface.OnClickListener onClickListener) {
        Message message = null;
        if (onClickListener != null) {
            // Without a listener, the stored Message stays null. With one, the listener is wrapped
            // in a Message keyed by the button id, so the click can be dispatched later.
            message = this.dialogRef.obtainMessage(i, onClickListener);
        }
        if (i == -3) {
            this.neutralText = charSequence;
            this.neutralMessage = message;
            this.neutralIcon = null;
        } else if (i == -2) {
            this.negativeText = charSequence;
            this.negativeMessage = message;
            this.negativeIcon = null;
        } else if (i == -1) {
            this.positiveText = charSequence;
            this.positiveMessage = message;
            this.positiveIcon = null;
        } else {
            throw new IllegalArgumentException("Button does not exist");
        }
    }
}
