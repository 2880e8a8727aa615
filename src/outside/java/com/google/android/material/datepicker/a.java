/*
 * Handles taps on a month's day grid. A tap counts only when two things hold: its position lies
 * between the first and last in-month positions of the grid's DayGridAdapter, and the item there
 * is not below the validator minTime held in the bounds of the ActionRunnable's CalendarHost
 * target.
 */
package com.google.android.material.datepicker;

import android.view.View;
import android.widget.AdapterView;

import unnamed.ActionRunnable;
import unnamed.CalendarHost;
import unnamed.DayGridAdapter;

public final class a implements AdapterView.OnItemClickListener {
    public final MaterialCalendarGridView b;
    public final c c;

    @Override
    // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        c monthAdapter = this.c;
        MaterialCalendarGridView materialCalendarGridView = this.b;
        DayGridAdapter adapter = materialCalendarGridView.a();
        // Both ends of the range are inclusive; positions before firstPositionInMonth or after
        // lastPositionInMonth fall through with no effect.
        if (i >= adapter.firstPositionInMonth() && i <= adapter.lastPositionInMonth()) {
            ActionRunnable actionRunnable = monthAdapter.d;
            // The ActionRunnable's target must be a CalendarHost or this cast throws
            // ClassCastException; an item exactly equal to minTime passes the check.
            if (materialCalendarGridView.a().getItem(i) >= ((CalendarHost) actionRunnable.target).bounds.validator.minTime) {
                // no selection callback is available here, so this fails with a NullPointerException
                throw null;
            }
        }
    }

    public a(c monthAdapter, MaterialCalendarGridView materialCalendarGridView) {
        this.c = monthAdapter;
        this.b = materialCalendarGridView;
    }
}
