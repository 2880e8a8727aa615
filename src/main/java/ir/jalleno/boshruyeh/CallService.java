/*
 * Foreground service that shows an ongoing-call notification. Each start command either ends the
 * service (action "stop") or rebuilds the notification. On newer platforms it also declares
 * microphone and camera service types according to granted permissions. endCall is the single exit
 * path for stop requests, foreground failures and task removal.
 */
package ir.jalleno.boshruyeh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import unnamed.AppUtils;

public final class CallService extends Service {
    public static final int NONE = 0;

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public final void endCall() {
        // Errors from stopForeground are ignored so stopSelf always runs.
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } catch (Exception unused) {
        }
        stopSelf();
    }

    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (AppUtils.areEqual(intent != null ? intent.getAction() : null, "stop")) {
            endCall();
            // After the process is killed the service is not recreated.
            return START_NOT_STICKY;
        }
        // Video defaults to true when there is no intent or the extra is missing.
        boolean withVideo = true;
        if (intent != null) {
            withVideo = intent.getBooleanExtra("video", true);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
            // The channel is created only once; later starts find it and skip creation.
            if (notificationManager.getNotificationChannel("call_ongoing") == null) {
                NotificationChannel channel = new NotificationChannel("call_ongoing", getString(2131886122), NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }
        }
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openIntent = PendingIntent.getActivity(this, 71, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "call_ongoing");
        builder.setSmallIcon(2131230914);
        builder.setContentTitle(getString(2131886131));
        builder.setContentText(getString(2131886132));
        builder.setOngoing(true);
        builder.setCategory("call");
        builder.setContentIntent(openIntent);
        builder.addAction(0, getString(2131886121), openIntent);
        Intent hangup = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The distinct request codes 71 and 72 keep the two PendingIntents separate, because their
        // intents differ only in the hangup extra, which PendingIntent matching ignores.
        builder.addAction(0, getString(2131886123), PendingIntent.getActivity(this, 72, hangup.putExtra("hangup", true), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = builder.build();
        AppUtils.checkNotNullWithMessage(notification, "build(...)");
        // foreground service type: microphone, camera
        int serviceType = 0;
        if (Build.VERSION.SDK_INT >= 30) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            if (withVideo && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
        }
        try {
            // The fixed ID 7101 means repeated starts replace the same notification.
            ServiceCompat.startForeground(this, 7101, notification, serviceType);
        } catch (Exception unused) {
            // If promotion to foreground fails, the service stops at once.
            endCall();
        }
        return START_NOT_STICKY;
    }

    @Override // android.app.Service
    public final void onTaskRemoved(Intent intent) {
        // Swiping the app away from recents also ends the call service.
        endCall();
        super.onTaskRemoved(intent);
    }
}
