/*
 * Exercises WidgetConfigActivity as a home screen opens it with a widget id, plus the drawing
 * rules its options feed. Views are found by their visible text: find() searches the tree
 * depth-first for an exact TextView match, and after() takes the child that follows a section
 * title. The theme row, clock slider and others are reached that way. Saved choices are read back
 * as the JSON string in "hb_widget" under "cfg_" plus the widget id.
 */
package ir.jalleno.boshruyeh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.material.slider.Slider;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget config screen, started from a placed widget, and the readings its choices rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigTest {
    AppWidgetManager awm;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // host() also installs the test WorkManager the providers schedule into.
        awm = WidgetTest.host();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("hb_widget", 0);
        StandIn.start();
    }

    @After
    public void tearDown() throws Exception {
        StandIn.stop();
    }

    /**
     * Pre-order and depth-first, returning the first exact match or null. A TextView that matches
     * is returned without searching inside it.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The control under a section title. */
    static View after(Activity a, int title) {
        View t = find(a.getWindow().getDecorView(), a.getString(title));
        ViewGroup body = (ViewGroup) t.getParent();
        // Relies on the title and its control being adjacent children of one parent. If the title
        // text is missing, t is null and this throws.
        return body.getChildAt(body.indexOfChild(t) + 1);
    }

    @Test
    public void saveWritesTheChoicesRedrawsAndReturnsOk() throws Exception {
        // A placed M widget gives the activity a real id to configure.
        int id = WidgetTest.place(awm, HonarWidgetM.class);
        WidgetConfigActivity a = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        View root = a.getWindow().getDecorView();
        // the live preview is the M widget itself; an M widget has no size to choose
        assertEquals(R.layout.m_vazir, a.preview.getChildAt(0).getSourceLayoutResId());
        assertEquals("پیام مدیر", ((TextView) a.preview.findViewById(R.id.tv_msg_t)).getText().toString());
        assertNull(find(root, a.getString(R.string.wc_size)));
        // The first chip of the theme row carries the ✓, marking the default theme as selected.
        assertEquals("✓", ((TextView) ((ViewGroup) ((ViewGroup) after(a, R.string.wc_theme)).getChildAt(0)).getChildAt(0)).getText());
        // night theme, sahel font, a larger clock, no martyr card
        ((ViewGroup) ((ViewGroup) after(a, R.string.wc_theme)).getChildAt(0)).getChildAt(2).performClick();
        find(root, "ساحل").performClick();
        ((Slider) after(a, R.string.wc_clock)).setValue(1.3f);
        // The martyr option starts on, so one click turns it off.
        find(root, a.getString(R.string.wc_martyr)).performClick();
        // The font choice swaps the preview to the m_sahel layout before saving.
        assertEquals(R.layout.m_sahel, a.preview.getChildAt(0).getSourceLayoutResId());
        find(root, a.getString(R.string.wc_save)).performClick();

        JSONObject j = new JSONObject(prefs.getString("cfg_" + id, "{}"));
        // All 13 keys are written, including untouched defaults: msg and pattern true, seconds
        // false, size auto, text 1, alpha 92, fg auto, accent gold, city 0.
        assertEquals(13, j.length());
        assertEquals("night", j.getString("bg"));
        assertEquals("sahel", j.getString("font"));
        assertEquals(1.3, j.getDouble("clock"), 1e-6);
        assertFalse(j.getBoolean("martyr"));
        assertTrue(j.getBoolean("msg") && j.getBoolean("pattern") && !j.getBoolean("seconds"));
        assertEquals("auto|1|92|auto|gold|0", j.get("size") + "|" + j.get("text") + "|" + j.get("alpha") + "|" + j.get("fg") + "|" + j.get("accent") + "|" + j.get("city"));
        View w = shadowOf(awm).getViewFor(id);
        assertEquals(R.layout.m_sahel, w.getSourceLayoutResId());
        // Expected clock size is 38 sp × 1.3 = 49.4 sp, converted to pixels for this display, with
        // 0.5 px tolerance.
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 38f * 1.3f, a.getResources().getDisplayMetrics());
        assertEquals(sp, ((TextView) w.findViewById(R.id.tv_time)).getTextSize(), 0.5f);
        // The config result contract: RESULT_OK carrying the same EXTRA_APPWIDGET_ID, then the
        // activity finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutAnIdItCancels() {
        // Without EXTRA_APPWIDGET_ID the activity cancels and finishes during setup.
        WidgetConfigActivity a = Robolectric.buildActivity(WidgetConfigActivity.class, new Intent()).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    /** The resizable widget with size "auto" takes its size from the height the host reports. */
    @Test
    public void autoSizeFollowsTheReportedHeight() throws Exception {
        int id = WidgetTest.place(awm, HonarWidget.class);
        // Before any options arrive, the resizable widget draws the l layout.
        assertEquals(R.layout.l_vazir, shadowOf(awm).getViewFor(id).getSourceLayoutResId());
        // The third value is the expected layout letter stored as a char. When max height is 0,
        // the min height of 120 decides, giving m.
        int[][] cases = {{90, 0, 's'}, {150, 0, 'm'}, {185, 60, 'l'}, {0, 120, 'm'}};  // max height, min height (dp)
        for (int[] c : cases) {
            Bundle o = new Bundle();
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, c[0]);
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, c[1]);
            awm.updateAppWidgetOptions(id, o);
            // Sent straight to a new provider with the options in the intent, as a host does after
            // a resize.
            new HonarWidget().onReceive(RuntimeEnvironment.getApplication(), new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, o));
            // Turns the letter into a layout name such as "s_vazir" and looks up its id.
            int layout = RuntimeEnvironment.getApplication().getResources().getIdentifier((char) c[2] + "_vazir", "layout", "ir.jalleno.boshruyeh");
            assertEquals(c[0] + "/" + c[1], layout, shadowOf(awm).getViewFor(id).getSourceLayoutResId());
        }
    }

    /** Text colour "auto": dark only on a bright background that is opaque enough. */
    @Test
    public void autoTextColourFollowsBackgroundLuminance() throws Exception {
        int id = WidgetTest.place(awm, HonarWidgetS.class);
        // Glass at alpha 80 is opaque enough for dark text, at 30 it is not, night stays light,
        // and an explicit "dark" wins.
        String[][] cases = {{"glass", "80", "auto", "dark"}, {"glass", "30", "auto", "light"}, {"night", "100", "auto", "light"},
                {"night", "100", "dark", "dark"}};
        for (String[] c : cases) {
            // Only bg, alpha and fg are set; the other options take their defaults.
            prefs.edit().putString("cfg_" + id, "{\"bg\":\"" + c[0] + "\",\"alpha\":" + c[1] + ",\"fg\":\"" + c[2] + "\"}").commit();
            WidgetTest.send(HonarWidgetS.class, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
            int colour = ((TextView) shadowOf(awm).getViewFor(id).findViewById(R.id.tv_time)).getCurrentTextColor();
            // Dark is 0xFF0A2E33 and light is opaque white; the case is joined into the failure
            // message.
            assertEquals(String.join(",", c), c[3].equals("dark") ? 0xFF0A2E33 : 0xFFFFFFFF, colour);
        }
    }
}
