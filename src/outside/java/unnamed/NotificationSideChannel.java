/*
 * Binder IInterface type whose only member is a descriptor string, built at class load by
 * replacing each '$' with '.'.
 */
package unnamed;

import android.os.IInterface;

public interface NotificationSideChannel extends IInterface {
    public static final String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

}
