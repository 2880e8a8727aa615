// Out of the build: ActionClickListener's types 1 and 2, the older build's update dialog (open the
// update URL; allow installs from unknown sources). They belong with UpdateInstaller, also out of
// the build; AppUpdater does this job now.
package unnamed;

final class ActionClickListenerUpdate {
    /**
     * Type 1 opens the update's URL with an ACTION_VIEW intent; any other type records the
     * downloaded file's name and opens the settings screen for installing apps from unknown
     * sources.
     */
    void onClick(Object owner, Object payload, int type) {
        switch (type) {
            case 1:
                UpdateInstaller updateInstaller = (UpdateInstaller) owner;
                UpdateInfo info = (UpdateInfo) payload;
                NullChecks.checkParameter(updateInstaller, "this$0");
                NullChecks.checkParameter(info, "$info");
                // With no URL the tap does nothing, and any exception from startActivity is
                // swallowed, so a link no app can open also leaves the dialog as it was.
                String str = (String) info.url;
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
                // The name is saved under pending_install in prefs "hb" before any settings screen
                // is started, so it is stored even when neither screen opens.
                activity.getSharedPreferences("hb", 0).edit().putString("pending_install", name).apply();
                try {
                    // The package: URI opens the per-app screen for this package; if that cannot
                    // be started, the general security settings open instead, and that second call
                    // is not guarded.
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                    return;
                } catch (Exception e) {
                    activity.startActivity(new Intent("android.settings.SECURITY_SETTINGS"));
                    return;
                }
        }
    }
}
