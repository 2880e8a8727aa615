/*
 * Drives MainActivity's notice fetching, notices panel, nav badges and avatar loading against the
 * StandIn server, which is started before each test and stopped after it. Each test starts from an
 * onboarded activity and calls the activity's fetch methods or the unnamed tasks directly. It then
 * uses await to let ApiClient's pool finish and the main looper run what the threads posted. Only
 * after that does it assert on views and on the "hb" preferences. The unread helper asks the
 * server itself, so it checks what the server recorded rather than what the app shows.
 */
package ir.jalleno.boshruyeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.ApiClient;
import unnamed.BackgroundTask;
import unnamed.MainCallback;
import unnamed.MultiTask;
import unnamed.NavItemHolder;
import unnamed.TaskRunnable;

/** The notices panel, the unread and manager badges and the avatar, behind the signer check. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    /**
     * Built after StandIn.start in setUp, so the server is already up when the activity is
     * created.
     */
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        a = LaunchTest.onboarded();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping here ends the server process between tests; StandIn.start also stops any
        // earlier process before starting a new one.
        StandIn.stop();
    }

    /** Waits for ApiClient's threads, then runs what they posted. */
    static void await() throws Exception {
        // The cast assumes ApiClient.executor is a ThreadPoolExecutor, since its active count and
        // queue are what the loop polls.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) ApiClient.executor;
        // The loop sleeps and idles the main looper on each round, because work run on the main
        // thread can queue more requests on the pool. It ends only when no task is running or
        // queued.
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
        // A last idle runs whatever the final task posted after the pool went quiet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes id names a TextView inside v; any other view type makes the cast fail.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    int unread() throws Exception {
        // Reads the unread count straight from the server with since=0 and the manager token,
        // independent of the app's badge or stored count.
        return new org.json.JSONObject(ApiClient.sendRequest("notices?since=0", "tok-manager").body).getInt("unread");
    }

    @Test
    public void panelListsNoticesAndBadgeCountsUnread() throws Exception {
        // The panel is still hidden here, so this fetch is checked only through the forms tab
        // badge and the stored unread count.
        a.fetchNotices("tok-manager", 3);
        await();
        TextView badge = ((NavItemHolder) a.nav.items.get(R.id.nav_forms)).badge;
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The server holds two unread notices, shown in Persian digits.
        assertEquals("۲", badge.getText().toString());
        assertEquals(2, a.getSharedPreferences("hb", 0).getInt("unread", 0));

        // Once the panel is visible the fetch fills the list with the server's three rows, and the
        // badge hides because the notices are now on screen.
        a.setNoticesVisible(true);
        a.fetchNotices("tok-manager", 1);
        await();
        assertEquals(3, a.noticesList.getChildCount());
        View row = a.noticesList.getChildAt(1);
        assertEquals("جلسه هفتگی", text(row, R.id.noticeTitle));
        assertEquals("دبیرخانه", text(row, R.id.noticeSender));
        assertEquals("۱۴۰۳/۰۳/۰۲", text(row, R.id.noticeDate));
        assertEquals(View.GONE, a.noticesEmpty.getVisibility());
        assertEquals(View.GONE, badge.getVisibility());
        // the shown unread notices are reported read, with the account's token
        new BackgroundTask("tok-manager", 0, Arrays.asList(2, 3)).invoke();
        // Notices 2 and 3 are the unread ones, so after they are marked read the server's count is
        // zero.
        assertEquals(0, unread());
    }

    @Test
    public void withoutTokenOrRefusedThePanelAsksToLogIn() throws Exception {
        // No token has been given yet, so the panel shows the cancelled text together with the
        // login button.
        a.setNoticesVisible(true);
        await();
        assertEquals(View.VISIBLE, a.noticesEmpty.getVisibility());
        assertEquals(a.getString(R.string.notices_cancelled), text(a.noticesEmpty, R.id.noticesEmptyText));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnLogin).getVisibility());
        a.findViewById(R.id.btnLogin).performClick();
        // The login button loads the login page in the web view and hides the notices swipe
        // layout.
        assertEquals("https://portal.example/login/", a.web.getUrl());
        assertEquals(View.GONE, a.noticesSwipe.getVisibility());

        a.setNoticesVisible(true);
        // A token the server refuses leads to the same cancelled text as having no token.
        a.fetchNotices("tok-unknown", 1);
        await();
        assertEquals(a.getString(R.string.notices_cancelled), text(a.noticesEmpty, R.id.noticesEmptyText));
        // no answer at all: the connection error, without the login button
        StandIn.stop();
        // With the server stopped the request gets no answer at all, which gives the connection
        // error text.
        a.fetchNotices("tok-manager", 1);
        await();
        assertEquals(a.getString(R.string.error_connection), text(a.noticesEmpty, R.id.noticesEmptyText));
        assertEquals(View.GONE, a.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void managerBadgeAndAvatar() throws Exception {
        // Runs the task on the test thread; the idle afterwards delivers what it posted to the
        // main thread.
        new TaskRunnable("tok-manager", a, new MainCallback(a, 2), 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The manager account turns on manager mode, shows four pending requests on the requests
        // tab and stores an upload URL.
        assertTrue(a.managerMode);
        NavItemHolder requests = (NavItemHolder) a.nav.items.get(R.id.nav_requests);
        assertEquals("۴", requests.badge.getText().toString());
        assertEquals(View.VISIBLE, requests.badge.getVisibility());
        assertTrue(a.getSharedPreferences("hb", 0).getString("upload_url", "").startsWith("https://"));
        // the office and upload pages become launcher shortcuts
        assertEquals(2, a.getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts().size());

        // Avatar fetch, run synchronously; the resulting bitmap is 128 pixels wide.
        new MultiTask("tok-manager", 6, a).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.avatarBitmap);
        assertEquals(128, a.avatarBitmap.getWidth());

        // a plain user loses the requests tab
        new TaskRunnable("tok-user", a, new MainCallback(a, 2), 0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The requests tab's holder is removed from nav.items, not merely hidden.
        assertEquals(null, a.nav.items.get(R.id.nav_requests));
    }
}
