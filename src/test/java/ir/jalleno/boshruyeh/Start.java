/*
 * Starts StandIn, launches one activity under Robolectric on a fixed 360 by 720 dp screen with
 * native graphics, and reports what a user would see. The launch intent is built from system
 * properties: class name, action, extras parsed as int, boolean or string, and optionally a widget
 * id from a widget placed first. Each step clicks a view or a nav tab, and settle runs after the
 * launch and after every step. settle lets the looper and network threads run, fires page-load
 * callbacks for a newly loaded URL and follows any activity started within the app. Finally it
 * prints visible text, any showing dialog and the latest toast, and writes a PNG screenshot.
 */
package ir.jalleno.boshruyeh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import unnamed.NavItemHolder;

/**
 * The host's part: starts the app under Robolectric as a user would, with the stand-in server
 * running, then prints the screen's visible text and writes a screenshot. Run through the README's
 * start command; settings (all optional):
 * -Dstart.activity=WidgetConfigActivity (default MainActivity), -Dstart.action=..., -Dstart.extras=k=v,k2=v2
 * (numbers become ints, true/false booleans), -Dstart.steps=ob_next,tab:nav_works,... (a view id to
 * click, or tab:<id> for a bottom-bar tab; an activity the click starts takes over), -Dstart.png=file,
 * -Dstart.widget=HonarWidgetM (a home screen places that widget first; its id goes in as appWidgetId).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Start {
    @Test
    public void start() throws Exception {
        StandIn.start();
        String name = System.getProperty("start.activity", "MainActivity");
        // A name without a dot is taken as a class in the app's package.
        Class<?> cls = Class.forName(name.contains(".") ? name : "ir.jalleno.boshruyeh." + name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (!System.getProperty("start.action", "").isEmpty()) intent.setAction(System.getProperty("start.action"));
        if (!System.getProperty("start.widget", "").isEmpty()) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, placeWidget(System.getProperty("start.widget")));
        // An empty property splits into one empty entry, which the = check skips. A value keeps
        // everything after the first =, so k=a=b gives k the string a=b.
        for (String kv : System.getProperty("start.extras", "").split(",")) {
            if (!kv.contains("=")) continue;
            String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
            // An optional minus followed by digits becomes an int, so 42 and -7 become ints while
            // 4.2 stays a string; digits beyond int range make parseInt throw.
            if (v.matches("-?\\d+")) intent.putExtra(k, Integer.parseInt(v));
            else if (v.equals("true") || v.equals("false")) intent.putExtra(k, Boolean.parseBoolean(v));
            else intent.putExtra(k, v);
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
        // settle may return a different activity if the launch started one.
        activity = settle(activity);
        for (String step : System.getProperty("start.steps", "").split(",")) {
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            // tab:nav_works clicks the root of the nav holder for id nav_works. Other steps click
            // the view with that id, which must exist in the current activity or the click throws.
            if (step.startsWith("tab:")) {
                NavBar nav = activity.findViewById(R.id.nav);
                ((NavItemHolder) nav.items.get(id(step.substring(4)))).root.performClick();
            } else {
                activity.findViewById(id(step)).performClick();
            }
            activity = settle(activity);
        }
        // Marks an activity that finished itself, for example after handing over to another one.
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) { System.out.println("-- dialog"); print(dialog.getWindow().getDecorView()); }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        View root = activity.getWindow().getDecorView();
        // Sizes of at least 1 keep createBitmap from being given zero when the decor view has no
        // size.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        String png = System.getProperty("start.png", "target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + png);
        // Not reached if a step throws; StandIn's shutdown hook then destroys the process when the
        // JVM exits.
        StandIn.stop();
    }

    /** Binds widget id 1 to the provider, as a home screen does, and sends it the first update. */
    private static int placeWidget(String name) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Sets up WorkManager for tests with a SynchronousExecutor, so work the widget schedules
        // can run without the real scheduler.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // native graphics, first used on the widget worker's thread, finds only classes already loaded
        for (String c : "Buffer,ByteBuffer,CharBuffer,DoubleBuffer,FloatBuffer,IntBuffer,LongBuffer,ShortBuffer".split(",")) Class.forName("java.nio." + c);
        // Registers an installed provider and binds id 1 to it. The widget class is then created
        // by its no-argument constructor and gets the update broadcast for that id.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, "ir.jalleno.boshruyeh." + name);
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        shadowOf(awm).addInstalledProvider(info);
        shadowOf(awm).bindAppWidgetId(1, info.provider);
        ((AppWidgetProvider) Class.forName(info.provider.getClassName()).getDeclaredConstructor().newInstance())
                .onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        System.out.println("widget " + name + " placed: appWidgetId=1");
        return 1;
    }

    private static int id(String name) {
        // getIdentifier returns 0 for an unknown name, which then matches no view.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "ir.jalleno.boshruyeh");
    }

    /** Lets the main thread and the app's network threads finish; follows an activity that was started. */
    private static Activity settle(Activity activity) throws Exception {
        // Forty rounds of 50 ms, about two seconds, let background threads post results that the
        // idling then runs.
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        // The host stands in for the page renderer: a newly loaded URL gets its page-load callbacks.
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        // loaded is kept across calls, so each URL gets its callbacks once; a reload of the same
        // URL gets none.
        if (web != null && web.getUrl() != null && !web.getUrl().equals(loaded)) {
            loaded = web.getUrl();
            shadowOf(web).pushEntryToHistory(loaded);
            shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only activities in the app's own package are followed; any other started intent leaves
        // the current activity in place.
        if (next == null || next.getComponent() == null || !next.getComponent().getPackageName().equals(activity.getPackageName())) return activity;
        System.out.println("-> " + next.getComponent().getShortClassName() + (next.getExtras() != null ? " " + next.getExtras() : ""));
        @SuppressWarnings("unchecked")
        Class<Activity> cls = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        // Recursion follows a chain of started activities until one starts nothing in the app.
        return settle(Robolectric.buildActivity(cls, next).setup().get());
    }

    private static String loaded;

    /**
     * Searches depth first and returns the first match in child order, or null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void print(View v) {
        // A hidden view is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) System.out.println("[web] " + ((WebView) v).getUrl());
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        else if (v.getContentDescription() != null && !(v instanceof ViewGroup)) System.out.println("(" + v.getContentDescription() + ")");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
