/*
 * Exercises SettingsActivity against the "hb" preferences and the NotificationManager under
 * Robolectric. setUp resets the preferences to just the onboarded flag, so every other key starts
 * at its default, and tearDown stops StandIn for the tests that started it. The switch, sound and
 * update tests click views and dialogs on the activity. They then check stored keys, notification
 * channels by id, stopped services and the text shown. The profile tests run MultiTask
 * synchronously against the server and read the header.
 */
package ir.jalleno.boshruyeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import unnamed.MultiTask;
import unnamed.NavItemHolder;
import unnamed.NotificationHelper;

/** The settings screen: switches, sound choice, update check and the profile header. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The same application context the activities run in, so preferences written here are the ones
     * they read.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("hb", 0);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        // Leaves only onboarded set, so every other key falls back to its default.
        prefs.edit().clear().putBoolean("onboarded", true).apply();
    }

    @After
    public void tearDown() throws Exception {
        StandIn.stop();
    }

    private static void settle() throws InterruptedException {
        // Thirty rounds of idling the main looper and sleeping 50 ms, about 1.5 seconds, give
        // background threads time to post and let their posts run.
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    }

    private static SettingsActivity open() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** From the main screen's settings tab: each switch shows its key (stored or default); a tap stores it. */
    @Test
    public void switchesShowAndStoreTheirKeys() {
        // Two keys are stored against their defaults, which the switch table below expects to see.
        prefs.edit().putBoolean("notif_content", false).putBoolean("notif_quiet", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavItemHolder) main.nav.items.get(R.id.nav_settings)).root.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        SettingsActivity a = c.get();

        // Each row holds the switch id, its preference key and the state expected at start.
        // Content is off and quiet is on because of the values stored above.
        Object[][] switches = {{R.id.sw_notif_notices, "notif_notices", true}, {R.id.sw_notif_content, "notif_content", false},
            {R.id.sw_notif_daily, "notif_daily", true}, {R.id.sw_notif_update, "notif_update", true},
            {R.id.sw_notif_vibrate, "notif_vibrate", true}, {R.id.sw_notif_quiet, "notif_quiet", true},
            {R.id.sw_call_listen, "call_listen", true}, {R.id.sw_auto_update, "auto_update", true}};
        for (Object[] s : switches) {
            CompoundButton sw = a.findViewById((Integer) s[0]);
            assertEquals(s[1].toString(), s[2], sw.isChecked());
            sw.performClick();
            // After a tap the stored value is the opposite of the starting state; the default
            // passed to getBoolean is the starting one, so an unstored key would fail.
            assertEquals(s[1].toString(), !(Boolean) s[2], prefs.getBoolean((String) s[1], (Boolean) s[2]));
        }
        // The stored value wins again on resume.
        prefs.edit().putBoolean("notif_content", false).apply();
        // Pause and resume re-read the stored value, so a change made outside the screen shows up.
        c.pause().resume();
        assertFalse(((CompoundButton) a.findViewById(R.id.sw_notif_content)).isChecked());
    }

    /** Vibration off makes the channels again without vibration; call listening off stops RingService. */
    @Test
    public void vibrationAndCallSwitchesAct() {
        // The channels must exist first so the switch has one to delete and recreate.
        NotificationHelper.createChannels(app);
        SettingsActivity a = open();
        a.findViewById(R.id.sw_notif_vibrate).performClick();
        // Turning vibration off deletes the ney notices channel and creates an _nv variant whose
        // vibration is off.
        assertTrue(shadowOf(nm).isChannelDeleted("hb_notices_ney"));
        assertFalse(nm.getNotificationChannel("hb_notices_ney_nv").shouldVibrate());
        a.findViewById(R.id.sw_call_listen).performClick();
        // Switching call listening off stops RingService through the activity.
        assertEquals(RingService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Opens the sound dialog, finds the position of key in NotificationHelper.sounds and clicks
     * that row, then OK. This assumes the list order matches the adapter's rows and that key is
     * present; otherwise the loop runs past the list's end.
     */
    private AlertDialog chooseSound(SettingsActivity a, String key) {
        a.findViewById(R.id.settings_sound).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = d.getListView();
        int i = 0;
        while (!NotificationHelper.sounds.get(i).key.equals(key)) i++;
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /** Choosing santur stores it and makes the notices channel again with the santur sound. */
    @Test
    public void soundChoiceRecreatesChannels() {
        NotificationHelper.createChannels(app);
        SettingsActivity a = open();
        // With no sound stored, ney is shown.
        assertEquals(app.getString(R.string.sound_ney), text(a, R.id.settings_sound_value));
        chooseSound(a, "santur");
        assertEquals("santur", prefs.getString("notif_sound", ""));
        // Changing the sound deletes the old channel and creates one whose id ends in the new
        // sound and which plays the raw santur resource.
        assertTrue(shadowOf(nm).isChannelDeleted("hb_notices_ney"));
        NotificationChannel ch = nm.getNotificationChannel("hb_notices_santur");
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.santur), ch.getSound());
        assertEquals(app.getString(R.string.sound_santur), text(a, R.id.settings_sound_value));
    }

    /** "custom" opens the ringtone picker; its answer is stored as the custom sound. */
    @Test
    public void customSoundComesFromThePicker() {
        SettingsActivity a = open();
        chooseSound(a, "custom");
        // Choosing custom stores nothing until the picker answers.
        assertEquals("", prefs.getString("notif_sound", ""));
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals("custom", prefs.getString("notif_sound", ""));
        assertEquals(tone.toString(), prefs.getString("notif_custom", ""));
        // channelId gives the notices channel id for the stored sound, so the lookup needs no
        // fixed id.
        assertEquals(tone, nm.getNotificationChannel(NotificationHelper.channelId(app, "hb_notices")).getSound());
        assertEquals(app.getString(R.string.sound_custom), text(a, R.id.settings_sound_value));
    }

    /** The stand-in at version 75: the check reports it and offers the update. */
    @Test
    public void updateCheckReportsNewVersion() throws Exception {
        StandIn.start();
        SettingsActivity a = open();
        a.checkUpdateButton.performClick();
        // The click disables the button until the check ends.
        assertFalse(a.checkUpdateButton.isEnabled());
        settle();
        assertEquals(app.getString(R.string.settings_update_found, "۱.۷۵"), a.updateTimeView.getText().toString());
        assertTrue(a.checkUpdateButton.isEnabled());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A server that never answers: after the timeout the button comes back with didnt_get_client_details. */
    @Test
    public void updateCheckTimesOut() throws Exception {
        // Binds port 443 on the server's address and never accepts, so connections wait in the
        // backlog and no reply ever comes. This needs the right to bind that port and no StandIn
        // process on it.
        try (ServerSocket silent = new ServerSocket(443, 5, InetAddress.getByName(System.getProperty("standin.ip", "127.0.0.1")))) {
            SettingsActivity a = open();
            a.checkUpdateButton.performClick();
            // Real time for the request thread to start before looper time is moved on.
            Thread.sleep(500);
            // Seven seconds of looper time do not end the check but one more second does, which
            // puts the app's timeout between the two.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            assertFalse(a.checkUpdateButton.isEnabled());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(app.getString(R.string.didnt_get_client_details), a.updateTimeView.getText().toString());
            assertTrue(a.checkUpdateButton.isEnabled());
        }
    }

    /** Behind the signer check the screen starts signed out; with a token handed to MultiTask 12 it shows the account. */
    @Test
    public void profileHeaderFromToken() throws Exception {
        StandIn.start();
        SettingsActivity a = open();
        assertEquals(app.getString(R.string.settings_signed_out), text(a, R.id.profile_name));
        // Runs synchronously on the test thread and fills the header from the account the token
        // belongs to.
        new MultiTask("tok-manager", 12, a).run();
        assertEquals("مریم احمدی star", text(a, R.id.profile_name));
        assertEquals("@maryam · ۰۹۱۲۰۰۰۰۰۰۱ · مدیر", text(a, R.id.profile_subtitle));
        assertEquals(View.VISIBLE, a.findViewById(R.id.profile_badge).getVisibility());
        assertTrue(((ImageView) a.findViewById(R.id.profile_avatar)).getDrawable() instanceof BitmapDrawable);
        assertNotNull(a.profile);
        // Once signed in, the header is not clickable.
        assertFalse(a.findViewById(R.id.profile_header).isClickable());
    }

    /** A refused token (401) gives the signed-out header, whose tap opens the login page in the main screen. */
    @Test
    public void refusedTokenSignsOut() throws Exception {
        StandIn.start();
        SettingsActivity a = open();
        new MultiTask("tok-manager", 12, a).run();
        // A second run with a refused token clears what the first one showed.
        new MultiTask("tok-nobody", 12, a).run();
        assertEquals(app.getString(R.string.settings_signed_out), text(a, R.id.profile_name));
        assertEquals(View.GONE, a.findViewById(R.id.profile_badge).getVisibility());
        // Tapping the signed-out header starts MainActivity with open_url set to the login page
        // and finishes the settings screen.
        a.findViewById(R.id.profile_header).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://portal.example/login/", next.getStringExtra("open_url"));
        assertTrue(a.isFinishing());
    }
}
