/*
 * Robolectric tests for the incoming-call flow. Before each test, StandIn is started, onboarding
 * is marked done in the "hb" preferences, RingService.active is cleared and a fresh RingService is
 * created; StandIn is stopped after each test. The tests drive RingHeartbeat.poll with a token and
 * check its return value, the ring notification, and the activities and services it starts.
 * ringing() is the shared first step for the answer, decline and taken-elsewhere tests. settle
 * lets asynchronous UI work post back to the main looper.
 */
package ir.jalleno.boshruyeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import kotlin.Triple;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import unnamed.ApiClient;
import unnamed.RingHeartbeat;

/**
 * Calls (issue 11): ringing for a pending call on the stand-in, answer, decline, a call taken
 * elsewhere, the ongoing-call notification and hang-up, and RingHeartbeat's rules. The signer check
 * keeps getToken empty, so the poll gets the token handed in (RingHeartbeat.poll).
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Endpoint used by pending() and as the third element of the cached config in pollIntervals.
     */
    private static final String AJAX = "https://site.example/wp-admin/admin-ajax.php";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RingService> ring;

    /**
     * commit() writes the onboarded flag synchronously, before the service is created.
     * RingService.active is static, so it is reset here to keep one test's call mode from leaking
     * into the next.
     */
    @Before public void setUp() throws Exception {
        StandIn.start();
        app.getSharedPreferences("hb", 0).edit().putBoolean("onboarded", true).commit();
        RingService.active = false;
        ring = Robolectric.buildService(RingService.class).create();
    }

    @After public void tearDown() throws Exception {
        StandIn.stop();
    }

    /**
     * Looks the ringing notification up by id 880002. The tests read a null result as the
     * notification having been cancelled.
     */
    private Notification ringNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(880002);
    }

    /** One poll with maryam's token while the stand-in holds a call for her: it rings. */
    private IncomingCallActivity ringing() throws Exception {
        // A poll result of 3 goes with a pending call that rings. The notification must then be a
        // call-category one with a full-screen intent, and the started IncomingCallActivity is
        // built from that same intent.
        assertEquals(3, new RingHeartbeat(ring.get(), 0).poll("tok-manager"));
        Notification n = ringNotification();
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertNotNull(n.fullScreenIntent);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), i.getComponent().getClassName());
        IncomingCallActivity a = Robolectric.buildActivity(IncomingCallActivity.class, i).setup().get();
        assertEquals("علی رضایی", ((TextView) a.findViewById(R.id.call_name)).getText().toString());
        return a;
    }

    /**
     * Integer division sets the step count: settle(50) runs one step and settle(120) runs two.
     * Each step idles the main looper, then sleeps 50 ms.
     */
    private static void settle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    }

    /**
     * True while the response's data object still has a "code" key, which is how these tests
     * detect a ring still pending for the user.
     */
    private static boolean pending() {
        return RingService.postJson(AJAX, "action=hb_meet_ring&u=r-maryam&t=rt-maryam-1").optJSONObject("data").has("code");
    }

    @Test public void ringThenAnswerOpensTheCall() throws Exception {
        IncomingCallActivity a = ringing();
        View photo = a.findViewById(R.id.call_photo);
        // Waits up to 100 settle steps, about 5 s, because the photo becomes visible only some
        // time after setup.
        for (int i = 0; i < 100 && photo.getVisibility() != View.VISIBLE; i++) settle(50);
        assertEquals(View.VISIBLE, photo.getVisibility());

        // Answering must cancel the ring notification, finish the screen and start MainActivity
        // with the call URL in "open_url". MainActivity then loads that URL in its WebView.
        a.findViewById(R.id.call_answer).performClick();
        assertNull(ringNotification());
        assertTrue(a.isFinishing());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://portal.example/meet/c1001/", open.getStringExtra("open_url"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("https://portal.example/meet/c1001/", shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());

        // On a locked phone the call opens once the lock screen is dismissed (DismissKeyguardCallback).
        IncomingCallActivity locked = Robolectric.buildActivity(IncomingCallActivity.class, a.getIntent()).setup().get();
        // While the keyguard is locked, answering starts nothing and the screen stays open.
        // Unlocking alone then starts the activity and finishes the screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        locked.findViewById(R.id.call_answer).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(locked.isFinishing());
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        assertEquals("https://portal.example/meet/c1001/", shadowOf(app).getNextStartedActivity().getStringExtra("open_url"));
        assertTrue(locked.isFinishing());
    }

    @Test public void declineTellsTheStandInAndClosesTheScreen() throws Exception {
        IncomingCallActivity a = ringing();
        a.findViewById(R.id.call_decline).performClick();
        assertTrue(a.isFinishing());
        // Decline goes out as a started service intent with action "decline", which the test hands
        // to RingService itself. pending() is then polled for up to about 5 s, since the outcome
        // arrives asynchronously.
        Intent decline = shadowOf(app).getNextStartedService();
        assertEquals("decline", decline.getAction());
        ring.withIntent(decline).startCommand(0, 1);
        for (int i = 0; i < 100 && pending(); i++) Thread.sleep(50);
        assertFalse(pending());
        assertNull(ringNotification());
    }

    @Test public void callTakenElsewhereClosesTheScreen() throws Exception {
        IncomingCallActivity a = ringing();
        // Once the call URL has been requested, the next poll is expected to return 15 instead of
        // 3, close the call screen, cancel the notification and clear the active call id.
        assertEquals(200, ApiClient.sendRequest("https://portal.example/meet/c1001/", null).code);
        assertEquals(15, new RingHeartbeat(ring.get(), 0).poll("tok-manager"));
        assertTrue(a.isFinishing());
        assertNull(ringNotification());
        assertEquals("", ring.get().getActiveCallId());
    }

    @Test public void ongoingCallNotificationAndHangUp() throws Exception {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        // Call mode sets RingService.active and starts CallService with the "video" extra set.
        // CallService is then created from that intent and must be in the foreground with id 7101.
        mc.get().setCallMode(true, true);
        assertTrue(RingService.active);
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra("video", false));
        ServiceController<CallService> call = Robolectric.buildService(CallService.class, start).create().startCommand(0, 1);
        assertEquals(7101, shadowOf(call.get()).getLastForegroundNotificationId());
        Notification n = shadowOf(call.get()).getLastForegroundNotification();
        assertEquals(2, n.actions.length);
        // The second of the two notification actions carries the hang-up intent. Delivering it to
        // MainActivity ends call mode and loads the portal root, and the next started service
        // intent takes CallService out of the foreground and stops it.
        Intent hangup = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertTrue(hangup.getBooleanExtra("hangup", false));

        mc.newIntent(hangup);
        assertFalse(RingService.active);
        assertFalse(mc.get().inCall);
        assertEquals("https://portal.example/", shadowOf(mc.get().web).getLastLoadedUrl());
        call.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(call.get()).isForegroundStopped());
        assertTrue(shadowOf(call.get()).isStoppedBySelf());
    }

    @Test public void withoutTokenRingServiceStopsAtOnce() throws Exception {
        // The service goes foreground with id 880001 first. With no token it then stops itself,
        // which the loop waits for for up to about 5 s.
        ring.startCommand(0, 1);
        assertEquals(880001, shadowOf(ring.get()).getLastForegroundNotificationId());
        for (int i = 0; i < 100 && !shadowOf(ring.get()).isStoppedBySelf(); i++) Thread.sleep(50);
        assertTrue(shadowOf(ring.get()).isStoppedBySelf());
    }

    @Test public void pollIntervals() throws Exception {
        RingHeartbeat beat = new RingHeartbeat(ring.get(), 0);
        PowerManager pm = app.getSystemService(PowerManager.class);
        // Expected intervals: 15 with no pending call, doubled to 30 while the screen is not
        // interactive, and 3 when a call rings.
        assertEquals(15, beat.poll("tok-user"));                 // no call for ali
        shadowOf(pm).setIsInteractive(false);
        assertEquals(30, beat.poll("tok-user"));                 // screen off: doubled
        assertEquals(3, new RingHeartbeat(Robolectric.buildService(RingService.class).create().get(), 0).poll("tok-manager"));
        shadowOf(pm).setIsInteractive(true);

        // A refused ring token has the config fetched again at the next poll.
        ring.get().setCachedConfig(new Triple<>("r-ali", "stale", AJAX));
        // The fetch time is set to now with a stale ring token. The poll must reset it to 0, so
        // the config is fetched again at the next poll.
        ring.get().setLastConfigFetch(System.currentTimeMillis());
        assertEquals(15, beat.poll("tok-user"));
        assertEquals(0L, ring.get().getLastConfigFetch());
        StandIn.stop();
        // With StandIn stopped the request fails. The interval doubles to 30, but the service is
        // not stopped.
        assertEquals(30, beat.poll("tok-user"));                 // error (no site): doubled
        assertFalse(shadowOf(ring.get()).isStoppedBySelf());
    }

    @Test public void pollStopsAndKeepsQuiet() throws Exception {
        // An empty token, or call_listen set to false, gives -1 and stops the service. A second
        // service is used so its stopped state is checked separately.
        assertEquals(-1, new RingHeartbeat(ring.get(), 0).poll(""));
        assertTrue(shadowOf(ring.get()).isStoppedBySelf());

        RingService other = Robolectric.buildService(RingService.class).create().get();
        app.getSharedPreferences("hb", 0).edit().putBoolean("call_listen", false).commit();
        assertEquals(-1, new RingHeartbeat(other, 0).poll("tok-manager"));
        assertTrue(shadowOf(other).isStoppedBySelf());
        app.getSharedPreferences("hb", 0).edit().putBoolean("call_listen", true).commit();

        // During a call a pending call does not ring.
        RingService.active = true;
        // With RingService.active true, the poll still returns 3, but it posts no notification and
        // starts no activity.
        assertEquals(3, new RingHeartbeat(other, 0).poll("tok-manager"));
        assertNull(ringNotification());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
