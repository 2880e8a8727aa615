/*
 * Smooth scroller whose kind selects one of two behaviours and whose target object depends on that
 * kind. Kind 0 drives a CarouselLayoutManager: it takes scroll vectors from it and reports zero
 * extra offset to make a view visible. Kind 1 drives a SnapHelperBase: it scrolls fast, caps the
 * scroll time, and on finding the target sets the action to the helper's snap distance with a
 * decelerating interpolator. Methods not overridden for a kind defer to SmoothScrollerBase.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselSnapHelper extends SmoothScrollerBase {
    /**
     * Kind 0 expects target to be a CarouselLayoutManager and kind 1 expects a SnapHelperBase. The
     * casts fail for any other object.
     */
    public final int kind;
    public final Object target;

    public CarouselSnapHelper(Object obj, Context context, int i) {
        super(context);
        this.kind = i;
        this.target = obj;
    }

    @Override // unnamed.SmoothScrollerBase
    public final int calculateDxToMakeVisible(View targetView, int snapPreference) {
        switch (this.kind) {
            case 0:
                // For kind 0, the found view needs no further horizontal shift.
                return 0;
            default:
                return super.calculateDxToMakeVisible(targetView, snapPreference);
        }
    }

    @Override // unnamed.SmoothScrollerBase
    public final int calculateDyToMakeVisible(View targetView, int snapPreference) {
        switch (this.kind) {
            case 0:
                return 0;
            default:
                return super.calculateDyToMakeVisible(targetView, snapPreference);
        }
    }

    @Override // unnamed.SmoothScrollerBase
    public final float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        switch (this.kind) {
            case 1:
                // This yields 100 ms per inch in milliseconds per pixel. At 440 dpi that is about
                // 0.227 ms per pixel.
                return 100.0f / displayMetrics.densityDpi;
            default:
                return super.calculateSpeedPerPixel(displayMetrics);
        }
    }

    @Override // unnamed.SmoothScrollerBase
    public final int calculateTimeForScrolling(int i) {
        switch (this.kind) {
            case 1:
                // Scrolling time is capped at 100 ms however long the base computation would be.
                return Math.min(100, super.calculateTimeForScrolling(i));
            default:
                return super.calculateTimeForScrolling(i);
        }
    }

    @Override // unnamed.SmoothScrollerBase
    public final PointF computeScrollVectorForPosition(int direction) {
        switch (this.kind) {
            case 0:
                return ((CarouselLayoutManager) this.target).computeScrollVectorForPosition(direction);
            default:
                return super.computeScrollVectorForPosition(direction);
        }
    }

    @Override // unnamed.SmoothScrollerBase
    public final void onTargetFound(View view, ScrollAction action) {
        switch (this.kind) {
            case 1:
                SnapHelperBase snapHelper = (SnapHelperBase) this.target;
                int[] distances = snapHelper.calculateDistanceToFinalSnap(snapHelper.recyclerView.getLayoutManager(), view);
                int dx = distances[0];
                int dy = distances[1];
                // Duration is the capped time divided by 0.3356 and rounded up. If the capped time
                // is 100 ms, this gives ceil(297.97), which is 298 ms.
                int distance = (int) Math.ceil(calculateTimeForScrolling(Math.max(Math.abs(dx), Math.abs(dy))) / 0.3356d);
                // Only a positive duration updates the action. Otherwise the action is left as it
                // was.
                if (distance > 0) {
                    DecelerateInterpolator decelerateInterpolator = this.decelerateInterpolator;
                    action.dx = dx;
                    action.dy = dy;
                    action.duration = distance;
                    action.interpolator = decelerateInterpolator;
                    action.changed = true;
                    return;
                }
                return;
            default:
                super.onTargetFound(view, action);
                return;
        }
    }
}
