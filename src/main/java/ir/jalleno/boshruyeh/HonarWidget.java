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

import androidx.work.WorkManager;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import unnamed.AppUtils;
import unnamed.WidgetProvider;

public class HonarWidget extends AppWidgetProvider {
    /**
     * Each key joins a size prefix (s, m or l) to a font key from fonts, so "m_sahel" selects one
     * layout. Three prefixes times six fonts gives eighteen entries.
     */
    public static final Map<String, Integer> widgetLayoutIds = MapsKt.mapOf(new Pair("s_vazir", 2131558531), new Pair("s_rd", 2131558527), new Pair("s_sahel", 2131558528), new Pair("s_shabnam", 2131558530), new Pair("s_samim", 2131558529), new Pair("s_parastoo", 2131558526), new Pair("m_vazir", 2131558525), new Pair("m_rd", 2131558521), new Pair("m_sahel", 2131558522), new Pair("m_shabnam", 2131558524), new Pair("m_samim", 2131558523), new Pair("m_parastoo", 2131558520), new Pair("l_vazir", 2131558519), new Pair("l_rd", 2131558515), new Pair("l_sahel", 2131558516), new Pair("l_shabnam", 2131558518), new Pair("l_samim", 2131558517), new Pair("l_parastoo", 2131558514));
    /**
     * Ten named themes, each paired with an int value.
     */
    public static final List<Pair> themes = CollectionsKt.listOf(new Pair[]{new Pair("sky", 0), new Pair("teal", -15827063), new Pair("night", -15786435), new Pair("black", -15657961), new Pair("maroon", -9757142), new Pair("purple", -12703125), new Pair("green", -14721978), new Pair("bronze", -9547229), new Pair("slate", -12891307), new Pair("glass", -1)});
    /**
     * Seven named gradients, each with two int values.
     */
    public static final List<Triple> gradients = CollectionsKt.listOf(new Triple[]{new Triple("gold", -798086, -7707370), new Triple("turq", -11546151, -16027784), new Triple("rose", -24911, -5227947), new Triple("mint", -7412044, -14779828), new Triple("sky", -6501889, -14721112), new Triple("orange", -19877, -6270438), new Triple("white", -1, -16302266)});
    /**
     * Font keys with their Persian display names; the same six keys appear in widgetLayoutIds and
     * fontResIds.
     */
    public static final List<Pair> fonts = CollectionsKt.listOf(new Pair[]{new Pair("vazir", "وزیرمتن"), new Pair("rd", "وزیرمتن گرد"), new Pair("sahel", "ساحل"), new Pair("shabnam", "شبنم"), new Pair("samim", "صمیم"), new Pair("parastoo", "پرستو")});
    /**
     * Persian city labels paired with IANA time zone IDs, usable with TimeZone.getTimeZone.
     */
    public static final List<Pair> cities = CollectionsKt.listOf(new Pair[]{new Pair("قدس شریف", "Asia/Jerusalem"), new Pair("کربلا و نجف", "Asia/Baghdad"), new Pair("مکه و مدینه", "Asia/Riyadh"), new Pair("دمشق", "Asia/Damascus"), new Pair("بیروت", "Asia/Beirut"), new Pair("استانبول", "Europe/Istanbul"), new Pair("دبی", "Asia/Dubai"), new Pair("کابل", "Asia/Kabul"), new Pair("لاهور", "Asia/Karachi"), new Pair("مسکو", "Europe/Moscow"), new Pair("پکن", "Asia/Shanghai"), new Pair("لندن", "Europe/London"), new Pair("پاریس", "Europe/Paris"), new Pair("تورنتو", "America/Toronto"), new Pair("نیویورک", "America/New_York"), new Pair("سیدنی", "Australia/Sydney")});
    public static final Map<String, Integer> fontResIds = MapsKt.mapOf(new Pair("vazir", 2131296257), new Pair("rd", 2131296269), new Pair("sahel", 2131296274), new Pair("shabnam", 2131296280), new Pair("samim", 2131296277), new Pair("parastoo", 2131296264));
    /**
     * One updater instance serves every provider class, since all four inherit these callbacks.
     */
    public static final WidgetProvider updater = new WidgetProvider(2);
    /**
     * All provider classes that share this behaviour: the base class and its three subclasses.
     */
    public static final List<Class> widgetClasses = CollectionsKt.listOf(new Class[]{HonarWidget.class, HonarWidgetS.class, HonarWidgetM.class, HonarWidgetL.class});

    @Override // android.appwidget.AppWidgetProvider
    public final void onEnabled(Context context) {
        AppUtils.checkParameterNotNull(context, "c");
        // When the first widget is placed, periodic refresh is scheduled and data is fetched right
        // away.
        AppUtils.scheduleRefresh(context);
        AppUtils.refreshData(context);
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onDisabled(Context context) {
        AppUtils.checkParameterNotNull(context, "c");
        // The "hb_widget" work is cancelled only when getWidgetIds finds no widget ids left.
        if (WidgetProvider.getWidgetIds(context).isEmpty()) {
            WorkManager.getInstance(context).cancelUniqueWork("hb_widget");
        }
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onReceive(Context context, Intent intent) {
        AppUtils.checkParameterNotNull(context, "c");
        AppUtils.checkParameterNotNull(intent, "i");
        // super runs first so the standard widget broadcasts still reach onUpdate, onDeleted and
        // the other callbacks.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action != null) {
            // Each case compares the hash and then checks equals, so a colliding hash of some
            // other action still returns without effect.
            switch (action.hashCode()) {
                case -1471087717:
                    if (!action.equals("ir.jalleno.boshruyeh.WIDGET_REFRESH")) {
                        return;
                    }
                    // A manual refresh fetches data, redraws every widget and shows a short toast.
                    AppUtils.refreshData(context);
                    updater.updateAll(context);
                    Toast.makeText(context, 2131886540, Toast.LENGTH_SHORT).show();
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
                case 221026493:
                    if (!action.equals("ir.jalleno.boshruyeh.WIDGET_TICK")) {
                        return;
                    }
                    break;
                default:
                    return;
            }
            updater.updateAll(context);
            // The hour is Tehran time. A tick at 00:15 there also fetches data, while one at
            // 01:00 does not, so each tick during that hour can fetch again.
            if (Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran")).get(Calendar.HOUR_OF_DAY) == 0) {
                AppUtils.refreshData(context);
            }
        }
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppUtils.checkParameterNotNull(context, "c");
        AppUtils.checkParameterNotNull(appWidgetManager, "m");
        AppUtils.checkParameterNotNull(appWidgetIds, "ids");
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
        AppUtils.checkParameterNotNull(context, "c");
        AppUtils.checkParameterNotNull(appWidgetManager, "m");
        AppUtils.checkParameterNotNull(bundle, "o");
        // Only the widget whose options changed is redrawn.
        updater.updateWidget(context, appWidgetManager, i);
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onDeleted(Context context, int[] appWidgetIds) {
        AppUtils.checkParameterNotNull(context, "c");
        AppUtils.checkParameterNotNull(appWidgetIds, "ids");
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
