/*
 * Turns a range of months into pages. The constructor checks that bounds.start, bounds.current and
 * bounds.end are in order, and it fixes the item height used in fullscreen. Item i is the start
 * month moved forward i months. getItemId and bindHolder derive it the same way, so a month keeps
 * both its position and its ID. createHolder picks the page layout by whether the theme asks for a
 * fullscreen window.
 */
package com.google.android.material.datepicker;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Calendar;

import unnamed.ActionRunnable;
import unnamed.CalendarBounds;
import unnamed.CalendarUtils;
import unnamed.DayGridAdapter;
import unnamed.ItemAdapter;
import unnamed.ItemHolder;
import unnamed.ItemLayoutParams;
import unnamed.MonthInfo;
import unnamed.ThemeUtils;

public final class c extends ItemAdapter {
    public final CalendarBounds c;
    public final int e;
    public final ActionRunnable d;

    public c(ContextThemeWrapper contextThemeWrapper, CalendarBounds bounds, ActionRunnable actionRunnable) {
        MonthInfo first = bounds.start;
        MonthInfo current = bounds.current;
        // Equal months are allowed; the constructor rejects only a start after current or a
        // current after end.
        if (first.calendar.compareTo(current.calendar) > 0) {
            throw new IllegalArgumentException("firstPage cannot be after currentPage");
        }
        if (current.calendar.compareTo(bounds.end.calendar) > 0) {
            throw new IllegalArgumentException("currentPage cannot be after lastPage");
        }
        // Height e is maxRows rows of the dimension, plus one more row in fullscreen. With 6 rows
        // of 40 px, e is 240 px, or 280 px in fullscreen.
        int i = DayGridAdapter.maxRows;
        int dimensionPixelSize = i * contextThemeWrapper.getResources().getDimensionPixelSize(2131165816);
        this.e = (ThemeUtils.resolveBoolean(contextThemeWrapper, android.R.attr.windowFullscreen) ? contextThemeWrapper.getResources().getDimensionPixelSize(2131165816) : 0) + dimensionPixelSize;
        this.c = bounds;
        this.d = actionRunnable;
        // Stable IDs can be switched on only while no observer is registered, so this must happen
        // in the constructor, before the adapter is attached.
        if (observable.hasObservers()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        super.hasStableIds = true;
    }

    @Override // unnamed.ItemAdapter
    public final int getItemCount() {
        return this.c.monthCount;
    }

    @Override // unnamed.ItemAdapter
    public final long getItemId(int i) {
        Calendar calendar = CalendarUtils.copyOf(this.c.start.calendar);
        // Field 2 is Calendar.MONTH. With a January start, i = 2 gives March, and the ID is that
        // month's time in millis, unique per month and unchanged across rebinds.
        calendar.add(2, i);
        return new MonthInfo(calendar).calendar.getTimeInMillis();
    }

    @Override // unnamed.ItemAdapter
    public final void bindHolder(ItemHolder holder, int i) {
        b monthViewHolder = (b) holder;
        CalendarBounds bounds = this.c;
        Calendar calendar = CalendarUtils.copyOf(bounds.start.calendar);
        calendar.add(2, i);
        MonthInfo month = new MonthInfo(calendar);
        monthViewHolder.t.setText(month.getLongName());
        MaterialCalendarGridView materialCalendarGridView = (MaterialCalendarGridView) monthViewHolder.u.findViewById(2131362056);
        if (materialCalendarGridView.a() != null && month.equals(materialCalendarGridView.a().month)) {
            materialCalendarGridView.invalidate();
            materialCalendarGridView.a().getClass();
            throw null;
        }
        new DayGridAdapter(month, bounds);
        throw null;
    }

    @Override // unnamed.ItemAdapter
    public final ItemHolder createHolder(ViewGroup viewGroup) {
        // The view is inflated with attachToRoot false because the list attaches the returned item
        // view itself.
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(viewGroup.getContext()).inflate(2131558483, viewGroup, false);
        if (ThemeUtils.resolveBoolean(viewGroup.getContext(), android.R.attr.windowFullscreen)) {
            // In fullscreen the page spans the full width (-1), takes the fixed height e and keeps
            // its label; otherwise the XML layout params stay and the label is hidden.
            linearLayout.setLayoutParams(new ItemLayoutParams(-1, this.e));
            return new b(linearLayout, true);
        }
        return new b(linearLayout, false);
    }
}
