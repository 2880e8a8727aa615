/*
 * Picks an animation implementation by API level. API 30 and later wrap a framework-created
 * animation, and older versions use a legacy implementation built from the same three arguments.
 */
package unnamed;

import android.os.Build;
import android.view.animation.Interpolator;

public final class InterpolatorHolder {
    public AnimatorImpl impl;

    public InterpolatorHolder(int i, Interpolator interpolator, long j) {
        if (Build.VERSION.SDK_INT >= 30) {
            this.impl = new AnimatorImplApi30(AnimatorFactory.create(i, interpolator, j));
        } else {
            this.impl = new AnimatorImplLegacy(i, interpolator, j);
        }
    }
}
