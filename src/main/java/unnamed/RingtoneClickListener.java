/*
 * Handles clicks in a sound-choice dialog for the settings screen, and the constructor used fixes
 * the mode. Mode 0 handles item taps: it stores the tapped index in the shared IntRef and previews
 * the bundled sound that matches the key. Mode 1 ignores which and acts on the index last stored
 * in that same IntRef. For the custom entry it opens the system ringtone picker; for any other key
 * it saves the key under notif_sound, rebuilds notification channels and redraws the settings
 * list. The pair must share one IntRef and one key list so that the save step sees the last tap.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.Toast;

import ir.jalleno.boshruyeh.R;
import ir.jalleno.boshruyeh.SettingsActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Ref;

public final class RingtoneClickListener implements DialogInterface.OnClickListener {
    /**
     * 0 selects the preview path; any other value, set to 1 by the first constructor, selects the
     * save path.
     */
    public final int mode;
    /**
     * Mutable index shared by the listener pair: mode 0 writes it and mode 1 reads it, so it must
     * already hold a valid index into keys before mode 1 runs.
     */
    public final Ref.IntRef selection;
    public final SettingsActivity activity;
    /**
     * Sound keys in dialog order; a dialog index is used directly as a position in this list.
     */
    public final List keys;

    /**
     * Builds the save-path listener; the two constructors differ only in parameter order and in
     * the mode they set.
     */
    public RingtoneClickListener(ArrayList keys, Ref.IntRef selection, SettingsActivity activity) {
        this.mode = 1;
        this.keys = keys;
        this.selection = selection;
        this.activity = activity;
    }

    public RingtoneClickListener(Ref.IntRef selection, SettingsActivity activity, ArrayList keys) {
        this.mode = 0;
        this.selection = selection;
        this.activity = activity;
        this.keys = keys;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Ref.IntRef selection = this.selection;
        SettingsActivity activity = this.activity;
        List keys = this.keys;
        switch (this.mode) {
            case 0:
                AppUtils.checkParameterNotNull(selection, "$sel");
                AppUtils.checkParameterNotNull(activity, "this$0");
                AppUtils.checkParameterNotNull(keys, "$keys");
                // Stored before the preview, so a later save uses this tap even when playback
                // fails or no sound is found.
                selection.element = which;
                String selectedKey = (String) keys.get(which);
                AppUtils.checkParameterNotNull(selectedKey, "key");
                // Takes the first SoundOption whose key matches; its default sound is a raw
                // resource id. With no match, or none (custom, silent), it stays 0, and nothing is
                // played.
                Iterator iterator = NotificationHelper.sounds.iterator();
                int notificationSound = 0;
                SoundOption soundOption = null;
                while (true) {
                    if (!iterator.hasNext()) break;
                    Object next = iterator.next();
                    if (AppUtils.areEqual(((SoundOption) next).key, selectedKey)) {
                        soundOption = (SoundOption) next;
                        break;
                    }
                }
                if (soundOption != null) {
                    notificationSound = soundOption.resources.defaultSound;
                }
                // preview the chosen sound
                if (notificationSound != 0) {
                    try {
                        // create returns null when the resource cannot be prepared, hence the null
                        // check; any thrown error just skips the preview.
                        MediaPlayer player = MediaPlayer.create(activity, notificationSound);
                        if (player != null) {
                            // No reference to the player is kept here, so it is released by the
                            // completion listener once playback ends.
                            player.setOnCompletionListener(new ReleaseOnCompletion());
                            player.start();
                        }
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;
            default:
                AppUtils.checkParameterNotNull(keys, "$keys");
                AppUtils.checkParameterNotNull(selection, "$sel");
                AppUtils.checkParameterNotNull(activity, "this$0");
                // Choosing custom opens the system ringtone picker for all sound types instead of
                // saving. A stored custom URI is passed in so the picker can preselect it.
                if (AppUtils.areEqual(keys.get(selection.element), "custom")) {
                    Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                    intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_ALL);
                    intent.putExtra("android.intent.extra.ringtone.TITLE", activity.getString(R.string.sound_picker_title));
                    intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
                    intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
                    // A missing value reads as an empty string, and an empty string leaves the
                    // picker with no preselected URI.
                    String customUri = activity.getSharedPreferences("hb", 0).getString("notif_custom", "");
                    String uri = customUri != null ? customUri : "";
                    Uri uriObj = null;
                    if (uri.length() > 0) {
                        uriObj = Uri.parse(uri);
                    }
                    if (uriObj != null) {
                        intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", uriObj);
                    }
                    try {
                        // The picker result comes back through the activity's launcher; if
                        // launching throws, the toast reports it and nothing is saved.
                        activity.launcher.launch(intent);
                        return;
                    } catch (Exception e) {
                        Toast.makeText(activity, R.string.sound_picker_missing, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                String sound = (String) keys.get(selection.element);
                AppUtils.checkParameterNotNull(sound, "v");
                // The key is saved first, then the channels are rebuilt and the list redrawn so
                // that the settings row shows the new choice.
                activity.getSharedPreferences("hb", 0).edit().putString("notif_sound", sound).apply();
                NotificationHelper.createChannels(activity);
                activity.populateList();
        }
    }
}
