package ir.jalleno.boshruyeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import unnamed.AppUtils;
import unnamed.NotificationHelper;
import unnamed.WebViewCompatUtils;

/**
 * NoticeWorker's pass as the app schedules it (the unique periodic work of
 * AppUtils.scheduleBackgroundWork, run by WorkManager's TestDriver) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoticeWorkerTest.PostLog.class)
public class NoticeWorkerTest {
    /** Keeps the titles of the notifications in the order they were posted. */
    @Implements(NotificationManager.class)
    public static class PostLog extends ShadowNotificationManager {
        static final List<String> titles = new ArrayList<>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification n) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
            super.notify(tag, id, n);
        }
    }

    private Context ctx;
    private SharedPreferences hb;
    private Path data;
    private TimeZone zone;
    private final Semaphore passes = new Semaphore(0);

    @Before
    public void setUp() throws Exception {
        data = StandIn.start();
        ctx = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        WorkManagerImpl.getInstance(ctx).getProcessor().addExecutionListener((id, reschedule) -> passes.release());
        NotificationHelper.createChannels(ctx); // as MainActivity does at start
        hb = ctx.getSharedPreferences("hb", 0);
        zone = TimeZone.getDefault();
        PostLog.titles.clear();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        StandIn.stop();
    }

    /** One pass of the app's periodic work; returns its WorkInfo once the pass is over. */
    private WorkInfo run() throws Exception {
        AppUtils.scheduleBackgroundWork(ctx); // KEEP: the work scheduled before stays
        WorkManager wm = WorkManager.getInstance(ctx);
        UUID id = wm.getWorkInfosForUniqueWork("hb_notices").get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(ctx);
        driver.setInitialDelayMet(id); // after a retry: its back-off delay
        driver.setPeriodDelayMet(id);
        driver.setAllConstraintsMet(id);
        // a CoroutineWorker ends on another thread; WorkManager has rescheduled it when this is told
        assertTrue("the pass did not end", passes.tryAcquire(30, TimeUnit.SECONDS));
        return wm.getWorkInfoById(id).get();
    }

    /** Sets the local time of day to about [hour] o'clock, through the default time zone. */
    private static void clockAt(int hour) {
        int o = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", o > 12 ? o - 24 : o)));
    }

    private void write(String name, String json) throws Exception {
        Files.write(data.resolve(name), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void feedPostsNewItemsNewestFirstThenNothingAnd304ChangesNothing() throws Exception {
        hb.edit().putBoolean("notif_update", false).putBoolean("notif_daily", false).putLong("feed_ts", 1717000000L).apply();
        JSONObject feed = new JSONObject(new String(Files.readAllBytes(data.resolve("feed.json")), StandardCharsets.UTF_8));
        JSONArray items = feed.getJSONArray("items"); // served as 30, 29, 31
        write("feed.json", feed.put("items", new JSONArray().put(items.get(1)).put(items.get(2)).put(items.get(0))).toString());
        assertEquals(WorkInfo.State.ENQUEUED, run().getState());
        assertEquals(List.of("خبر تازه: نمایشگاه تازه", "اطلاعیه تازه: فراخوان", "گزارش تازه: گزارش جلسه"), PostLog.titles);
        assertEquals(1717300000L, hb.getLong("feed_ts", 0));
        assertEquals("f1", hb.getString("feed_rev", ""));
        PostLog.titles.clear();
        run();
        assertEquals(List.of(), PostLog.titles);
        // the unchanged feed comes back as 304: even a watermark moved back stays, nothing is posted
        hb.edit().putLong("feed_ts", 1717150000L).apply();
        run();
        assertEquals(List.of(), PostLog.titles);
        assertEquals(1717150000L, hb.getLong("feed_ts", 0));
        // content notifications turned off in settings: a newer item moves the watermark, posts nothing
        hb.edit().putBoolean("notif_content", false).apply();
        items.put(new JSONObject().put("id", 32).put("label", "خبر").put("title", "تازه‌تر").put("text", "").put("url", "https://portal.example/news/32/").put("ts", 1717400000L).put("image", ""));
        write("feed.json", feed.put("items", items).toString());
        run();
        assertEquals(List.of(), PostLog.titles);
        assertEquals(1717400000L, hb.getLong("feed_ts", 0));
    }

    @Test
    public void dailyItemOnlyBetween9And21AndOncePerId() throws Exception {
        hb.edit().putBoolean("notif_update", false).apply(); // feed_ts 0: the feed only sets its watermark
        clockAt(3);
        run();
        assertEquals(List.of(), PostLog.titles);
        clockAt(12);
        run();
        assertEquals(List.of("سخن روز"), PostLog.titles);
        assertEquals("12", hb.getString("daily_last", ""));
        run();
        assertEquals(1, PostLog.titles.size());
    }

    @Test
    public void updateNotificationNamesTheVersionOncePerVersion() throws Exception {
        hb.edit().putBoolean("notif_daily", false).apply();
        run();
        ShadowNotificationManager nm = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        String text = String.valueOf(nm.getNotification(990001).extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(text, text.contains("(نسخه 1.75)"));
        assertEquals(75, hb.getInt("notified_ver", 0));
        hb.edit().remove("upd_check").apply(); // past the three-hour wait: version 75 is not told again
        PostLog.titles.clear();
        run();
        assertEquals(List.of(), PostLog.titles);
    }

    @Test
    public void bootCompletedSchedulesThePeriodicPassOnceAndStopsRingService() throws Exception {
        WorkManager wm = WorkManager.getInstance(ctx);
        assertTrue(wm.getWorkInfosForUniqueWork("hb_notices").get().isEmpty());
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        WorkInfo w = wm.getWorkInfosForUniqueWork("hb_notices").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, w.getState());
        assertEquals(TimeUnit.MINUTES.toMillis(15), w.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, w.getConstraints().getRequiredNetworkType());
        assertEquals(RingService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkInfo> all = wm.getWorkInfosForUniqueWork("hb_notices").get();
        assertEquals(1, all.size());
        assertEquals(w.getId(), all.get(0).getId());
    }

    @Test
    public void noticesPostAtMostFourNewOnesNotOnTheFirstSyncAndA401ClearsTheToken() throws Exception {
        hb.edit().putBoolean("notif_update", false).putBoolean("notif_daily", false).apply();
        // the pass: the token store gives "" here, so the notices step sends nothing and fails nothing
        assertEquals("", WebViewCompatUtils.getToken(ctx));
        assertEquals(0, run().getRunAttemptCount());
        assertFalse(hb.contains("notice_owner"));
        // behind the signer check, the step with a token handed to it: the first sync only records
        NoticeWorker.syncNotices(ctx, "tok-manager");
        assertTrue(PostLog.titles.isEmpty());
        assertTrue(hb.getLong("since", 0) > 0);
        assertTrue(WebViewCompatUtils.getShownList(ctx).containsAll(List.of("2", "3")));
        // five new notices that ask to notify, while the seen list is full
        JSONObject notices = new JSONObject(new String(Files.readAllBytes(data.resolve("notices.json")), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis() / 1000;
        for (int id = 10; id < 15; id++) {
            notices.getJSONArray("items").put(new JSONObject().put("id", id).put("title", "اعلان " + id).put("body", "متن")
                .put("date", "").put("ts", now).put("notify", true).put("sender", "دبیرخانه"));
        }
        write("notices.json", notices.toString());
        List<String> full = new ArrayList<>();
        for (int id = 1000; id < 1400; id++) full.add(String.valueOf(id));
        hb.edit().putString("shown_l", String.join(",", full)).apply();
        NoticeWorker.syncNotices(ctx, "tok-manager");
        assertEquals(List.of("اعلان 10", "اعلان 11", "اعلان 12", "اعلان 13"), PostLog.titles);
        assertEquals(400, WebViewCompatUtils.getShownList(ctx).size());
        assertTrue(WebViewCompatUtils.getShownList(ctx).contains("14"));
        // the server sends them again: all are recorded, none is posted twice
        NoticeWorker.syncNotices(ctx, "tok-manager");
        assertEquals(4, PostLog.titles.size());
        // a refused token is cleared from the store
        ctx.getSharedPreferences("hb_secure", 0).edit().putString("token", "iv:ct").apply();
        NoticeWorker.syncNotices(ctx, "tok-gone");
        assertFalse(ctx.getSharedPreferences("hb_secure", 0).contains("token"));
    }

    @Test
    public void onlyAFailedFeedAsksForRetryAndOnlyBelowThreeAttempts() throws Exception {
        hb.edit().putBoolean("notif_update", false).apply();
        clockAt(12);
        write("daily.json", "[1]"); // a daily answer that is no object: that step fails
        assertEquals(0, run().getRunAttemptCount());
        List<Integer> attempts = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            write("feed.json", "{\"rev\": \"r" + i + "\", \"items\": [1]}"); // an item that is no object: the feed step fails
            attempts.add(run().getRunAttemptCount());
        }
        assertEquals(List.of(1, 2, 3, 0), attempts); // the run with attempt count 3 ends in success
    }
}
