/*
 * Sets an Icon as the large icon that a big-picture notification style shows when expanded.
 */
package unnamed;

import android.app.Notification;
import android.graphics.drawable.Icon;

public abstract class BigPictureStyleHelper {
    public static void setLargeIcon(Notification.BigPictureStyle style, Icon icon) {
        style.bigLargeIcon(icon);
    }
}
