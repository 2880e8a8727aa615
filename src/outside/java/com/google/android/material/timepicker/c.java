/*
 * Accessibility delegate for the items of a ClockFaceView. It orders the items for traversal by
 * their index tag and reports each one as a clickable, selectable collection item. An
 * accessibility click becomes a synthetic touch on the ClockHandView at the item's centre, so it
 * takes the normal touch path.
 */
package com.google.android.material.timepicker;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import unnamed.AccessibilityDelegateBase;
import unnamed.CollectionItemInfoWrapper;
import unnamed.NodeAction;
import unnamed.NodeInfo;

public final class c extends AccessibilityDelegateBase {
    public final ClockFaceView d;

    public c(ClockFaceView clockFaceView) {
        this.d = clockFaceView;
    }

    @Override // unnamed.AccessibilityDelegateBase
    public final void onInitializeNodeInfo(View view, NodeInfo nodeInfo) {
        AccessibilityNodeInfo info = nodeInfo.info;
        this.originalDelegate.onInitializeAccessibilityNodeInfo(view, info);
        // Every item view must carry an Integer under this tag, or unboxing throws
        // NullPointerException.
        int i = (Integer) view.getTag(2131362051);
        // Item 0 has no predecessor; item 3, for example, is read after d.x.get(2).
        if (i > 0) {
            info.setTraversalAfter((View) this.d.x.get(i - 1));
        }
        nodeInfo.setCollectionItemInfo(CollectionItemInfoWrapper.obtain(view.isSelected(), 0, 1, i, 1));
        info.setClickable(true);
        nodeInfo.addAction(NodeAction.ACTION_CLICK);
    }

    @Override // unnamed.AccessibilityDelegateBase
    public final boolean performAction(View view, int i, Bundle bundle) {
        // 16 is the click action; every other action goes to the default handling.
        if (i == 16) {
            long uptimeMillis = SystemClock.uptimeMillis();
            ClockFaceView clockFaceView = this.d;
            // The item's hit rectangle, in its parent's coordinates, is written into u, and its
            // centre becomes the touch point.
            view.getHitRect(clockFaceView.u);
            float centerX = clockFaceView.u.centerX();
            float centerY = clockFaceView.u.centerY();
            // a click is replayed as a touch down and up at the centre of the item
            clockFaceView.t.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, 0, centerX, centerY, 0));
            clockFaceView.t.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, 1, centerX, centerY, 0));
            return true;
        }
        return super.performAction(view, i, bundle);
    }
}
