package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import ir.jalleno.boshruyeh.MainActivity;

import java.io.File;

/**
 * One dialog click handler shared by three actions. The type field decides how owner and payload
 * are cast, so whoever creates it must pass the pair that matches the type.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Object owner;
    public final Object payload;

    public ActionClickListener(Object owner, int type, Object payload) {
        this.type = type;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object payload = this.payload;
        Object owner = this.owner;
        // Type 0 submits the text field's contents and type 1 opens info.url. Any other value
        // treats payload as a downloaded File to install.
        switch (this.type) {
            case 0:
                boolean isActive = MainActivity.isActive;
                MainActivity mainActivity = (MainActivity) owner;
                NullChecks.checkParameter(mainActivity, "this$0");
                EditText input = (EditText) payload;
                NullChecks.checkParameter(input, "$input");
                mainActivity.submitInput(input.getText().toString());
                return;
            case 1:
                UpdateInstaller updateInstaller = (UpdateInstaller) owner;
                UpdateInfo info = (UpdateInfo) payload;
                NullChecks.checkParameter(updateInstaller, "this$0");
                NullChecks.checkParameter(info, "$info");
                String str = (String) info.url;
                // A null url does nothing. A failure to start a viewer is swallowed, so the dialog
                // simply closes.
                if (str != null) {
                    try {
                        updateInstaller.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                } else {
                    return;
                }
            default:
                UpdateInstaller updateInstaller2 = (UpdateInstaller) owner;
                File file = (File) payload;
                NullChecks.checkParameter(updateInstaller2, "this$0");
                NullChecks.checkParameter(file, "$file");
                String name = file.getName();
                NullChecks.checkExpression(name, "getName(...)");
                Activity activity = updateInstaller2.activity;
                NullChecks.checkParameter(activity, "c");
                // The file name is stored under "pending_install" before leaving for settings.
                // apply() writes asynchronously.
                activity.getSharedPreferences("hb", 0).edit().putString("pending_install", name).apply();
                try {
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                    return;
                } catch (Exception e) {
                    activity.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
                    return;
                }
        }
    }
}
