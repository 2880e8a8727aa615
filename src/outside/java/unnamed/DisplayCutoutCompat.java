/*
 * Static pass-throughs that read a DisplayCutout's bounding rectangles and its four safe insets,
 * plus a factory that builds a cutout from a safe-inset rectangle and a list of bounding
 * rectangles.
 */
package unnamed;

import android.graphics.Rect;
import android.view.DisplayCutout;

import java.util.List;

public abstract class DisplayCutoutCompat {
    /**
     * A null cutout throws NullPointerException here, as it does in each getter below.
     */
    public static List<Rect> getBoundingRects(DisplayCutout dc) {
        return dc.getBoundingRects();
    }

    public static int getSafeInsetBottom(DisplayCutout dc) {
        return dc.getSafeInsetBottom();
    }

    public static int getSafeInsetLeft(DisplayCutout dc) {
        return dc.getSafeInsetLeft();
    }

    public static int getSafeInsetRight(DisplayCutout dc) {
        return dc.getSafeInsetRight();
    }

    public static int getSafeInsetTop(DisplayCutout dc) {
        return dc.getSafeInsetTop();
    }

    /**
     * The safeInsets rectangle holds one inset value per edge, and boundingRects lists the cut-out
     * areas.
     */
    public static DisplayCutout create(Rect safeInsets, List<Rect> boundingRects) {
        return new DisplayCutout(safeInsets, boundingRects);
    }
}
