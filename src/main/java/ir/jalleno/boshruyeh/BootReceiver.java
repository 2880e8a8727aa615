/*
 * On the boot-completed broadcast, schedules the background work again and then stops any running
 * RingService.
 */
package ir.jalleno.boshruyeh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppUtils;

public final class BootReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        AppUtils.checkParameterNotNull(context, "c");
        AppUtils.checkParameterNotNull(intent, "i");
        if (AppUtils.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            AppUtils.scheduleBackgroundWork(context);
            // Any exception from stopService is swallowed, so the receiver always finishes
            // normally.
            try {
                context.stopService(new Intent(context, RingService.class));
            } catch (Exception unused) {
            }
        }
    }
}
