/*
 * On the boot-completed broadcast, calls df.R with the context and then stops any running
 * RingService.
 */
package ir.jalleno.boshruyeh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.df;

public final class BootReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        df.g(context, "c");
        df.g(intent, "i");
        if (df.b(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            df.R(context);
            boolean running = RingService.running;
            // Any exception from stopService is swallowed, so the receiver always finishes
            // normally.
            try {
                context.stopService(new Intent(context, RingService.class));
            } catch (Exception unused) {
            }
        }
    }
}
