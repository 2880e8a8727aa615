/*
 * Holds the views of one month page, both found by ID in the inflated LinearLayout: t is the month
 * label and u is the day grid.
 */
package com.google.android.material.datepicker;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

import unnamed.ItemHolder;
import unnamed.ViewSupport;
import unnamed.ViewTagProperty;

public final class b extends ItemHolder {
    public final MaterialCalendarGridView u;
    public final TextView t;

    public b(LinearLayout linearLayout, boolean z) {
        super(linearLayout);
        TextView textView = (TextView) linearLayout.findViewById(2131362061);
        this.t = textView;
        WeakHashMap weakHashMap = ViewSupport.registry;
        new ViewTagProperty(2131362243, Boolean.class, 0, 28, 3).set(textView, Boolean.TRUE);
        this.u = (MaterialCalendarGridView) linearLayout.findViewById(2131362056);
        // When z is false the label is set to GONE (8) and takes no space; the month adapter
        // passes true only for fullscreen windows.
        if (z) {
            return;
        }
        textView.setVisibility(8);
    }
}
