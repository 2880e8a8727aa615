/*
 * Places the widget providers on a Robolectric home screen. Checks what they draw from the widget
 * payload StandIn serves, how a tap opens the app, and the scheduling, refresh, hourly tick,
 * delete and worker behaviour behind them. host() registers each class in
 * HonarWidget.widgetClasses and gives WorkManager a synchronous test executor. place() binds a
 * fresh id and sends the update broadcast. send() calls onReceive on a new provider instance, then
 * settle() waits until no WidgetWorker is RUNNING and idles the main looper. Results are read from
 * the shadow AppWidgetManager, the "hb_widget" preferences and the shadow system services.
 */
package ir.jalleno.boshruyeh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;
import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The four providers as a home screen places them, with the stand-in's widget payload. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Static, so ids stay unique across tests in this class. Starting at 100 keeps them clear of
     * "cfg_7", which a test uses as another widget's key.
     */
    static int nextId = 100;
    Application app;
    AppWidgetManager awm;
    Path data;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        awm = host();
        prefs = app.getSharedPreferences("hb_widget", 0);
        data = StandIn.start();
    }

    /** A home screen that offers the four providers, and WorkManager as tests run it. */
    static AppWidgetManager host() {
        Application app = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs enqueued work inline on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        for (Class<?> c : HonarWidget.widgetClasses) {
            // Each provider is registered with only its component name set.
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(app, c);
            shadowOf(awm).addInstalledProvider(info);
        }
        return awm;
    }

    @After
    public void tearDown() throws Exception {
        StandIn.stop();
    }

    /** Binds a widget of the class, as a host does, and delivers the broadcast the host sends. */
    static int place(AppWidgetManager awm, Class<? extends HonarWidget> cls) throws Exception {
        int id = nextId++;
        // Binds the id to the class first, so the update broadcast finds a widget to draw.
        shadowOf(awm).bindAppWidgetId(id, new ComponentName(RuntimeEnvironment.getApplication(), cls));
        send(cls, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        return id;
    }

    static void send(Class<? extends HonarWidget> cls, String action, int... ids) throws Exception {
        Intent i = new Intent(action).setClass(RuntimeEnvironment.getApplication(), cls);
        // Sets both the id array and the single id from its first entry. With no ids, neither
        // extra is set, as for the enabled, disabled and custom actions.
        if (ids.length > 0) i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]);
        ((AppWidgetProvider) cls.getDeclaredConstructor().newInstance()).onReceive(RuntimeEnvironment.getApplication(), i);
        settle();
    }

    /** Waits for the WidgetWorker runs that started (CoroutineWorker runs off the executor). */
    static void settle() throws Exception {
        WorkManager wm = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // Up to 200 × 50 ms. WorkManager tags work with its worker's class name, which is what
        // this query matches.
        for (int n = 0; n < 200 && wm.getWorkInfosByTag(WidgetWorker.class.getName()).get().stream()
                .anyMatch(w -> w.getState() == WorkInfo.State.RUNNING); n++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** All sizes: their own layout, the city clock and the three dates. */
    View drawn(int id, int layout) {
        View v = shadowOf(awm).getViewFor(id);
        assertEquals(layout, v.getSourceLayoutResId());
        assertEquals("قدس شریف", text(v, R.id.tv_city));
        // Default city label, with its TextClock on the Asia/Jerusalem zone.
        assertEquals("Asia/Jerusalem", ((TextClock) v.findViewById(R.id.tv_city_time)).getTimeZone());
        String date = text(v, R.id.tv_date_r);
        // The month comes from the Asia/Tehran calendar.
        int month = Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Tehran")).get(Calendar.MONTH);
        // The date line must contain the Gregorian month name, have three parts split by •, and
        // contain no ASCII digits.
        assertTrue(date, date.contains(unnamed.DateNames.gregorianMonths[month]) && date.split("•").length == 3 && !date.matches(".*[0-9].*"));
        return v;
    }

    @Test
    public void smallDrawsClockAndDatesOnly() throws Exception {
        View v = drawn(place(awm, HonarWidgetS.class), R.layout.s_vazir);
        // The small layout has no message card and no refresh button.
        assertNull(v.findViewById(R.id.hw_msg));
        assertNull(v.findViewById(R.id.btn_refresh));
    }

    @Test
    public void mediumDrawsMessageCardThatOpensItsUrl() throws Exception {
        View v = drawn(place(awm, HonarWidgetM.class), R.layout.m_vazir);
        assertEquals("پیام مدیر", text(v, R.id.tv_msg_t));
        // The body is the message text, a newline, then a dash and the signature.
        assertEquals("فردا دفتر تعطیل است.\n— مدیر سایت", text(v, R.id.tv_msg_b));
        assertNull(v.findViewById(R.id.hw_martyr));
        // the tap reaches MainActivity, which loads the message's page
        v.findViewById(R.id.hw_msg).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("widget_3", open.getAction());
        app.getSharedPreferences("hb", 0).edit().putBoolean("onboarded", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Message 7's page is loaded from the tap's intent, whose action is "widget_3".
        assertEquals("https://portal.example/msg/7/", shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void largeDrawsMartyrWithFaceAndOccasions() throws Exception {
        View v = drawn(place(awm, HonarWidgetL.class), R.layout.l_vazir);
        assertEquals(View.VISIBLE, v.findViewById(R.id.hw_martyr).getVisibility());
        assertEquals("🌷 شهید امروز", text(v, R.id.tv_mtag));
        assertEquals("شهید نمونه", text(v, R.id.tv_mname));
        // The face is decoded to a 160-pixel-wide bitmap and also saved as widget_m.png in the
        // files directory.
        assertEquals(160, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.iv_mface)).getDrawable()).getBitmap().getWidth());
        assertTrue(new File(app.getFilesDir(), "widget_m.png").exists());
        // Occasions are joined with ✦ separators, ending with the day's place.
        assertEquals("🗓 روز هنر   ✦   🔴 عید   ✦   🗓 روز کتاب   ✦   🏛 جای دیدنی امروز: موزه هنر", text(v, R.id.tv_drawer));
    }

    @Test
    public void refreshTickDeleteAndDisable() throws Exception {
        // enabling schedules "hb_widget"; disabling with no widget of any size left cancels it
        send(HonarWidgetS.class, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        assertTrue(scheduled());
        send(HonarWidgetS.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertFalse(scheduled());
        int id = place(awm, HonarWidgetM.class);
        // refresh: WidgetWorker fetches the new payload and the widget shows it
        Files.writeString(data.resolve("widget.json"), "{\"msg\": {\"title\": \"خبر تازه\", \"text\": \"متن\"}}");
        // Refresh goes to the base HonarWidget class, and M widgets redraw with the new title.
        send(HonarWidget.class, "ir.jalleno.boshruyeh.WIDGET_REFRESH");
        assertEquals("خبر تازه", text(shadowOf(awm).getViewFor(id), R.id.tv_msg_t));
        assertEquals(app.getString(R.string.widget_refreshing), ShadowToast.getTextOfLatestToast());
        // tick: redraws with the current settings and arms the next hour's tick
        prefs.edit().putString("cfg_" + id, "{\"city\": 11}").commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        send(HonarWidget.class, "ir.jalleno.boshruyeh.WIDGET_TICK");
        assertEquals("لندن", text(shadowOf(awm).getViewFor(id), R.id.tv_city));
        ShadowAlarmManager.ScheduledAlarm tick = alarms.getNextScheduledAlarm();
        // Expected trigger is the next hour at minute 0, second 20. For example, a tick at
        // 14:37:05 arms 15:00:20; the comparison uses whole seconds to ignore milliseconds.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.HOUR_OF_DAY, 1);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 20);
        assertEquals(AlarmManager.RTC, tick.getType());
        assertEquals(next.getTimeInMillis() / 1000, tick.getTriggerAtMs() / 1000);
        assertEquals("ir.jalleno.boshruyeh.WIDGET_TICK", shadowOf(tick.operation).getSavedIntent().getAction());
        // delete: the widget's keys go, another's stay
        prefs.edit().putInt("city_" + id, 2).putString("theme_" + id, "teal").putString("cfg_7", "{}").commit();
        send(HonarWidgetM.class, AppWidgetManager.ACTION_APPWIDGET_DELETED, id);
        assertFalse(prefs.contains("cfg_" + id) || prefs.contains("city_" + id) || prefs.contains("theme_" + id));
        assertTrue(prefs.contains("cfg_7"));
        // an S widget's provider disabled while the M widget stays: the work stays
        send(HonarWidgetS.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertTrue(scheduled());
    }

    boolean scheduled() throws Exception {
        // Any unfinished state (enqueued, running, blocked) counts as scheduled.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("hb_widget").get().stream().anyMatch(w -> !w.getState().isFinished());
    }

    ListenableWorker.Result runWorker(int attempt) throws Exception {
        // Runs one WidgetWorker directly with the given attempt count; get() blocks for its
        // result.
        return TestListenableWorkerBuilder.from(app, WidgetWorker.class).setRunAttemptCount(attempt).build().startWork().get();
    }

    @Test
    public void workerRetriesTwiceNotifiesOncePerIdAndRefusesImages() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(ListenableWorker.Result.success(), runWorker(0));
        assertEquals(ListenableWorker.Result.success(), runWorker(0));
        // Two runs over the same message id 7 post one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("پیام مدیر", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.title").toString());
        String json = Files.readString(data.resolve("widget.json"));
        // Relies on the served JSON spelling the id exactly as "\"id\": 7".
        Files.writeString(data.resolve("widget.json"), json.replace("\"id\": 7", "\"id\": 8"));
        runWorker(0);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        // a payload without ok=true changes nothing
        prefs.edit().clear().commit();
        Files.writeString(data.resolve("widget.json"), "{\"ok\": false}");
        assertEquals(ListenableWorker.Result.success(), runWorker(0));
        // With ok not true, nothing is stored, not even the raw "json" key.
        assertFalse(prefs.contains("json"));
        // failures retry on attempts 0 and 1, then give up
        StandIn.stop();
        // With StandIn stopped every fetch fails. Attempts 0 and 1 ask to retry, and attempt 2
        // gives up with success.
        assertEquals(ListenableWorker.Result.retry(), runWorker(0));
        assertEquals(ListenableWorker.Result.retry(), runWorker(1));
        assertEquals(ListenableWorker.Result.success(), runWorker(2));
        // the face image: https to an allowed host, at most 3,000,000 bytes
        data = StandIn.start();
        File out = new File(app.getFilesDir(), "face.png");
        assertNotNull(WidgetWorker.loadCircleBitmap("https://site.example/files/martyr.png", out));
        assertTrue(out.delete());
        assertNull(WidgetWorker.loadCircleBitmap("http://site.example/files/martyr.png", out));
        // A plain http URL and a host outside the allowed one are both refused.
        assertNull(WidgetWorker.loadCircleBitmap("https://example.com/martyr.png", out));
        Files.write(data.resolve("big.png"), new byte[3000001]);
        // 3,000,001 bytes is one over the limit. The refusal leaves no file at out, as the
        // assertion below checks.
        assertNull(WidgetWorker.loadCircleBitmap("https://site.example/files/big.png", out));
        assertFalse(out.exists());
    }
}
