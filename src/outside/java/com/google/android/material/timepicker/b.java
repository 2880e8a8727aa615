/*
 * Recomputes the clock face radius once the face is shown, then passes it to the ClockHandView.
 */
package com.google.android.material.timepicker;

import android.view.ViewTreeObserver;

public final class b implements ViewTreeObserver.OnPreDrawListener {
    public final ClockFaceView b;

    public b(ClockFaceView clockFaceView) {
        this.b = clockFaceView;
    }

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        ClockFaceView clockFaceView = this.b;
        // While the face is hidden the listener stays registered and retries on the next pre-draw.
        if (!clockFaceView.isShown()) {
            return true;
        }
        clockFaceView.getViewTreeObserver().removeOnPreDrawListener(this);
        // For a 400 px high face with t.e 20 and B 10, radius = 200 - 20 - 10 = 170.
        int radius = (clockFaceView.getHeight() / 2) - clockFaceView.t.e - clockFaceView.B;
        if (radius == clockFaceView.r) {
            return true;
        }
        clockFaceView.r = radius;
        clockFaceView.f();
        int i3 = clockFaceView.r;
        ClockHandView clockHandView = clockFaceView.t;
        clockHandView.m = i3;
        clockHandView.invalidate();
        return true;
    }
}
