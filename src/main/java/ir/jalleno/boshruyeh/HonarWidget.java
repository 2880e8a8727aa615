/*
 * Base app widget provider shared by four provider classes. Its static tables map size-and-font
 * keys to layouts, list themes, gradients, fonts and city time zones, and map font keys to font
 * resources. Lifecycle callbacks schedule background work, fetch fresh data and redraw through the
 * shared WidgetProvider updater. Per-widget settings and the last fetch time are kept in the
 * "hb_widget" preferences.
 */
package ir.jalleno.boshruyeh;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import unnamed.AppUtils;
import unnamed.CancelWorkTask;
import unnamed.CollectionHelper;
import unnamed.ListUtils;
import unnamed.RingConfig;
import unnamed.ThemeOption;
import unnamed.WidgetProvider;
import unnamed.WorkScheduler;
import unnamed.df;

public class HonarWidget extends AppWidgetProvider {
    /**
     * Each key joins a size prefix (s, m or l) to a font key from fonts, so "m_sahel" selects one
     * layout. Three prefixes times six fonts gives eighteen entries.
     */
    public static final Map widgetLayoutIds = CollectionHelper.mapOf(new ThemeOption("s_vazir", 2131558531), new ThemeOption("s_rd", 2131558527), new ThemeOption("s_sahel", 2131558528), new ThemeOption("s_shabnam", 2131558530), new ThemeOption("s_samim", 2131558529), new ThemeOption("s_parastoo", 2131558526), new ThemeOption("m_vazir", 2131558525), new ThemeOption("m_rd", 2131558521), new ThemeOption("m_sahel", 2131558522), new ThemeOption("m_shabnam", 2131558524), new ThemeOption("m_samim", 2131558523), new ThemeOption("m_parastoo", 2131558520), new ThemeOption("l_vazir", 2131558519), new ThemeOption("l_rd", 2131558515), new ThemeOption("l_sahel", 2131558516), new ThemeOption("l_shabnam", 2131558518), new ThemeOption("l_samim", 2131558517), new ThemeOption("l_parastoo", 2131558514));
    /**
     * Ten named themes, each paired with an int value.
     */
    public static final List themes = ListUtils.listOf(new ThemeOption[]{new ThemeOption("sky", 0), new ThemeOption("teal", -15827063), new ThemeOption("night", -15786435), new ThemeOption("black", -15657961), new ThemeOption("maroon", -9757142), new ThemeOption("purple", -12703125), new ThemeOption("green", -14721978), new ThemeOption("bronze", -9547229), new ThemeOption("slate", -12891307), new ThemeOption("glass", -1)});
    /**
     * Seven named gradients, each with two int values.
     */
    public static final List gradients = ListUtils.listOf(new RingConfig[]{new RingConfig("gold", -798086, -7707370), new RingConfig("turq", -11546151, -16027784), new RingConfig("rose", -24911, -5227947), new RingConfig("mint", -7412044, -14779828), new RingConfig("sky", -6501889, -14721112), new RingConfig("orange", -19877, -6270438), new RingConfig("white", -1, -16302266)});
    /**
     * Font keys with their Persian display names; the same six keys appear in widgetLayoutIds and
     * fontResIds.
     */
    public static final List fonts = ListUtils.listOf(new ThemeOption[]{new ThemeOption("vazir", "وزیرمتن"), new ThemeOption("rd", "وزیرمتن گرد"), new ThemeOption("sahel", "ساحل"), new ThemeOption("shabnam", "شبنم"), new ThemeOption("samim", "صمیم"), new ThemeOption("parastoo", "پرستو")});
    /**
     * Persian city labels paired with IANA time zone IDs, usable with TimeZone.getTimeZone.
     */
    public static final List cities = ListUtils.listOf(new ThemeOption[]{new ThemeOption("قدس شریف", "Asia/Jerusalem"), new ThemeOption("کربلا و نجف", "Asia/Baghdad"), new ThemeOption("مکه و مدینه", "Asia/Riyadh"), new ThemeOption("دمشق", "Asia/Damascus"), new ThemeOption("بیروت", "Asia/Beirut"), new ThemeOption("استانبول", "Europe/Istanbul"), new ThemeOption("دبی", "Asia/Dubai"), new ThemeOption("کابل", "Asia/Kabul"), new ThemeOption("لاهور", "Asia/Karachi"), new ThemeOption("مسکو", "Europe/Moscow"), new ThemeOption("پکن", "Asia/Shanghai"), new ThemeOption("لندن", "Europe/London"), new ThemeOption("پاریس", "Europe/Paris"), new ThemeOption("تورنتو", "America/Toronto"), new ThemeOption("نیویورک", "America/New_York"), new ThemeOption("سیدنی", "Australia/Sydney")});
    public static final Map fontResIds = CollectionHelper.mapOf(new ThemeOption("vazir", 2131296257), new ThemeOption("rd", 2131296269), new ThemeOption("sahel", 2131296274), new ThemeOption("shabnam", 2131296280), new ThemeOption("samim", 2131296277), new ThemeOption("parastoo", 2131296264));
    /**
     * One updater instance serves every provider class, since all four inherit these callbacks.
     */
    public static final WidgetProvider updater = new WidgetProvider(2);
    /**
     * All provider classes that share this behaviour: the base class and its three subclasses.
     */
    public static final List widgetClasses = ListUtils.listOf(new Class[]{HonarWidget.class, HonarWidgetS.class, HonarWidgetM.class, HonarWidgetL.class});

    @Override // android.appwidget.AppWidgetProvider
    public final void onEnabled(Context context) {
        df.g(context, "c");
        // When the first widget is placed, periodic refresh is scheduled and data is fetched right
        // away.
        AppUtils.scheduleRefresh(context);
        AppUtils.refreshData(context);
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onDisabled(Context context) {
        df.g(context, "c");
        // The "hb_widget" work is cancelled only when getWidgetIds finds no widget ids left.
        if (WidgetProvider.getWidgetIds(context).isEmpty()) {
            WorkScheduler scheduler = WorkScheduler.getInstance(context);
            scheduler.executor.execute(new CancelWorkTask(scheduler, "hb_widget", true));
        }
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onReceive(Context context, Intent intent) {
        df.g(context, "c");
        df.g(intent, "i");
        // super runs first so the standard widget broadcasts still reach onUpdate, onDeleted and
        // the other callbacks.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action != null) {
            // Each case compares the hash and then checks equals, so a colliding hash of some
            // other action still returns without effect.
            switch (action.hashCode()) {
                case -1664944973:
                    if (!action.equals("ir.jalleno.boshruyeh.WIDGET_REFRESH")) {
                        return;
                    }
                    // A manual refresh fetches data, redraws every widget and shows a short toast.
                    AppUtils.refreshData(context);
                    updater.updateAll(context);
                    Toast.makeText(context, 2131886540, 0).show();
                    return;
                case 502473491:
                    if (!action.equals("android.intent.action.TIMEZONE_CHANGED")) {
                        return;
                    }
                    // A time zone change, a clock set and the tick all reach the shared redraw
                    // below.
                    break;
                case 505380757:
                    if (!action.equals("android.intent.action.TIME_SET")) {
                        return;
                    }
                    break;
                case 1789589157:
                    if (!action.equals("ir.jalleno.boshruyeh.WIDGET_TICK")) {
                        return;
                    }
                    break;
                default:
                    return;
            }
            updater.updateAll(context);
            // Field 11 is HOUR_OF_DAY in Tehran time. A tick at 00:15 there also fetches data,
            // while one at 01:00 does not, so each tick during that hour can fetch again.
            if (Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran")).get(11) == 0) {
                AppUtils.refreshData(context);
            }
        }
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        df.g(context, "c");
        df.g(appWidgetManager, "m");
        df.g(appWidgetIds, "ids");
        for (int i : appWidgetIds) {
            // Each listed widget is redrawn before the tick and refresh are scheduled again.
            updater.updateWidget(context, appWidgetManager, i);
        }
        WidgetProvider.scheduleTick(context);
        AppUtils.scheduleRefresh(context);
        // refresh when the last fetch is older than two hours
        if (System.currentTimeMillis() - context.getSharedPreferences("hb_widget", 0).getLong("at", 0) > 7200000) {
            AppUtils.refreshData(context);
        }
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int i, Bundle bundle) {
        df.g(context, "c");
        df.g(appWidgetManager, "m");
        df.g(bundle, "o");
        // Only the widget whose options changed is redrawn.
        updater.updateWidget(context, appWidgetManager, i);
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onDeleted(Context context, int[] appWidgetIds) {
        df.g(context, "c");
        df.g(appWidgetIds, "ids");
        SharedPreferences.Editor edit = context.getSharedPreferences("hb_widget", 0).edit();
        for (int i : appWidgetIds) {
            // Removes the per-widget keys, for example cfg_42, city_42 and theme_42 for widget 42,
            // so deleted widgets leave no settings behind.
            edit.remove("cfg_" + i).remove("city_" + i).remove("theme_" + i);
        }
        // apply commits the removals in one batch and writes them to disk asynchronously.
        edit.apply();
    }
}
