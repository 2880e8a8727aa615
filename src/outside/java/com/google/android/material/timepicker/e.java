/*
 * Click listener tied to a TimePickerView. onClick reads the static TimePickerView.r and calls
 * getClass on the view, with no further effect.
 */
package com.google.android.material.timepicker;

import android.view.View;

public final class e implements View.OnClickListener {
    public final TimePickerView b;

    public e(TimePickerView timePickerView) {
        this.b = timePickerView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TimePickerView timePickerView = this.b;
        int i = TimePickerView.r;
        timePickerView.getClass();
    }
}
