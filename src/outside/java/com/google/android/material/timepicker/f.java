/*
 * Double-tap listener tied to a TimePickerView that reads TimePickerView.r and calls getClass on
 * the view.
 */
package com.google.android.material.timepicker;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class f extends GestureDetector.SimpleOnGestureListener {
    public final TimePickerView a;

    public f(TimePickerView timePickerView) {
        this.a = timePickerView;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnDoubleTapListener
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        int i = TimePickerView.r;
        this.a.getClass();
        // Returning false leaves the double tap unconsumed, so it is not reported as handled.
        return false;
    }
}
