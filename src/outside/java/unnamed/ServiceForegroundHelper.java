/*
 * Starts a service in the foreground with a service type, using the three-argument startForeground
 * available from API 29; the startId argument is passed as the notification id.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;

public abstract class ServiceForegroundHelper {
    public static void startForegroundCompat(Service service, int startId, Notification notification, int foregroundServiceType) {
        service.startForeground(startId, notification, foregroundServiceType);
    }
}
