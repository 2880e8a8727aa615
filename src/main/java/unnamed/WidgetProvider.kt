/*
 * Builds and refreshes the home-screen widget's RemoteViews (its merged library members are in
 * src/outside/java/unnamed/WidgetProviderLib.kt). updateAll gathers every widget id,
 * and updateWidget reads each widget's settings from the "hb_widget" shared preferences. It then
 * picks a size and hands both to buildViews, which draws the background, the city clock and three
 * calendar dates. Medium and large sizes add the message card, and large alone adds the martyr
 * card and the occasions drawer. After a pass that found at least one widget, scheduleTick books
 * the next hourly refresh broadcast.
 */
package unnamed

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.AlarmClock
import android.util.SizeF
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.View
import android.widget.RemoteViews
import ir.jalleno.boshruyeh.HonarWidget
import ir.jalleno.boshruyeh.HonarWidgetL
import ir.jalleno.boshruyeh.HonarWidgetM
import ir.jalleno.boshruyeh.HonarWidgetS
import ir.jalleno.boshruyeh.MainActivity
import ir.jalleno.boshruyeh.R
import ir.jalleno.boshruyeh.WidgetConfigActivity
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class WidgetProvider(val kind: Int) {

    companion object {

        /**
         * Collects ids from every provider class in HonarWidget.widgetClasses into one list, so
         * widgets of each size are refreshed together. It returns an empty list when none are
         * placed.
         */
        @JvmStatic
        fun getWidgetIds(c: Context): ArrayList<Int> {
            val m = AppWidgetManager.getInstance(c); val all = ArrayList<Int>()
            for (cls in HonarWidget.widgetClasses)
                all.addAll(m.getAppWidgetIds(ComponentName(c, cls)).toList())
            return all
        }

        /**
         * Settings are stored as JSON under "cfg_<id>". When that key is absent, only the older
         * per-widget city and theme keys are read. A "teal" theme maps to bg teal with alpha 92,
         * and "light" maps to glass with alpha 80.
         */
        @JvmStatic
        fun loadConfig(c: Context, id: Int): WidgetSettings {
            val key = "cfg_$id"
            val def = WidgetSettings()
            val json = c.getSharedPreferences("hb_widget", 0).getString(key, null) ?: run {
                // no saved config: read the per-widget city_ and theme_ keys
                def.city = c.getSharedPreferences("hb_widget", 0).getInt("city_$id", 0).coerceIn(0, HonarWidget.cities.size - 1)
                c.getSharedPreferences("hb_widget", 0).getString("theme_$id", null)?.let { t ->
                    when (t) { "teal" -> { def.bg = "teal"; def.alpha = 92 }; "light" -> { def.bg = "glass"; def.alpha = 80 }; else -> {} }
                }
                // Returning here keeps the fallback values from being overwritten by the JSON
                // branch below.
                return def
            }
            // A stored value that is not valid JSON yields the plain defaults rather than an
            // exception.
            val j = try { JSONObject(json) } catch (_: Exception) { return def }
            // Numeric fields are clamped so that buildViews can rely on them. For example, a
            // stored clock of 2.0 becomes 1.5, and an alpha of 5 becomes 15. A font name not found
            // in HonarWidget.fonts falls back to "vazir". The four booleans and city use fixed
            // defaults rather than the values already in def.
            return def.apply {
                size = j.optString("size", size)
                font = j.optString("font", font).takeIf { f -> HonarWidget.fonts.any { it.first == f } } ?: "vazir"
                clock = j.optDouble("clock", 1.0).toFloat().coerceIn(0.7f, 1.5f)
                text = j.optDouble("text", 1.0).toFloat().coerceIn(0.8f, 1.4f)
                bg = j.optString("bg", bg)
                alpha = j.optInt("alpha", alpha).coerceIn(15, 100)
                fg = j.optString("fg", fg)
                accent = j.optString("accent", accent)
                pattern = j.optBoolean("pattern", true)
                seconds = j.optBoolean("seconds", false)
                city = j.optInt("city", 0).coerceIn(0, HonarWidget.cities.size - 1)
                martyr = j.optBoolean("martyr", true)
                msg = j.optBoolean("msg", true)
            }
        }

        /**
         * Returns null both when nothing is stored and when the stored text fails to parse.
         * Callers treat both cases as "no server data".
         */
        fun loadJson(c: Context) = try { c.getSharedPreferences("hb_widget", 0).getString("json", null)?.let { JSONObject(it) } } catch (_: Exception) { null }

        /**
         * The fixed-size provider classes map to "s", "m" and "l". Any other provider, or an id
         * with no info, gives null, and updateWidget then falls back to the configured or measured
         * size.
         */
        @JvmStatic
        fun getWidgetSize(c: Context, id: Int): String? {
            return when (AppWidgetManager.getInstance(c).getAppWidgetInfo(id)?.provider?.className) {
                HonarWidgetS::class.java.name -> "s"; HonarWidgetM::class.java.name -> "m"; HonarWidgetL::class.java.name -> "l"; else -> null
            }
        }

        // ── time-of-day sky color (Tehran hour) ──
        @JvmStatic
        fun hourColor(provider: WidgetProvider): Int {
            // Uses the Tehran hour whatever the device zone is. For example, hour 10 falls in the
            // under-15 band and gives the same teal that backgroundColor uses as its fallback.
            val h = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran")).get(Calendar.HOUR_OF_DAY)
            val t: Long = if (h < 4) 0xFF101A3A
            else if (h < 6) 0xFF4A2F63
            else if (h < 8) 0xFFA9583D
            else if (h < 15) 0xFF0E7F89
            else if (h < 17) 0xFF1F6E8C
            else if (h < 19) 0xFF8A3D2B
            else if (h < 21) 0xFF2A2457
            else 0xFF121C3F
            return t.toInt()
        }


        /**
         * Each cmd gets its own request code, cmd + 9100, and action "widget_<cmd>", so different
         * taps do not overwrite each other's PendingIntent. FLAG_UPDATE_CURRENT lets a later call
         * for the same cmd replace the url extra. The url is attached only when it is non-empty
         * and UrlValidator.isAllowed accepts it.
         */
        fun createOpenIntent(cmd: Int, c: Context, url: String?): PendingIntent {
            val i = Intent(c, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.action = "widget_" + cmd
            if (!url.isNullOrEmpty() && UrlValidator.isAllowed(Uri.parse(url))) i.putExtra("open_url", url)
            return PendingIntent.getActivity(c, cmd + 9100, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        @JvmStatic
        fun scheduleTick(c: Context) {
            try {
                // Targets the next whole hour plus 20 seconds in the device zone. For example,
                // 14:37 gives 15:00:20.
                val cal = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 20) }
                // Request code 9191 and a fixed action mean each call replaces the pending tick
                // instead of adding another. AlarmManager.RTC does not wake a sleeping device.
                val pi = PendingIntent.getBroadcast(c, 9191, Intent(c, HonarWidget::class.java).setAction("ir.jalleno.boshruyeh.WIDGET_TICK"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC, cal.timeInMillis, pi)
            } catch (_: Exception) {}
        }

        /**
         * Takes the max height, or the min height if the max is zero. From API 31 the tallest
         * reported size overrides it. At 185 dp or more the result is "l", from 100 dp it is "m",
         * and below that "s". A missing bundle or zero height gives "l"; for example, a height of
         * 150 gives "m".
         */
        @JvmStatic
        fun sizeFromOptions(opts: Bundle?): String { if (opts == null) return "l"; var h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0).takeIf { it > 0 } ?: opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0); if (Build.VERSION.SDK_INT >= 31) opts.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)?.takeIf { it.isNotEmpty() }?.maxByOrNull { it.height }?.height?.toInt()?.let { h = it }; return if (h <= 0) "l" else if (h >= 185) "l" else if (h >= 100) "m" else "s" }
    }

    // ────────────────────────────────────────────────────────────────────────
    // buildViews: assemble RemoteViews for one widget instance
    // ────────────────────────────────────────────────────────────────────────
    fun buildViews(c: Context, widgetId: Int, k: WidgetSettings, size: String): RemoteViews {
        // Each size and font pair maps to its own layout, and an unknown pair falls back to
        // R.layout.hb_widget.
        val layoutKey = "${size}_${k.font}"
        val views = RemoteViews(c.packageName, HonarWidget.widgetLayoutIds[layoutKey] ?: R.layout.hb_widget)
        // With fg "auto", dark text is chosen only for a bright background that is also opaque
        // enough. White at alpha 80 has a luminance of 1.0, which is above 0.55, so the text is
        // dark. The same white at alpha 30 keeps light text.
        val isDark = when (k.fg) { "light" -> false; "dark" -> true; else -> { val bg = backgroundColor(k); (0.2126 * Color.red(bg) + 0.7152 * Color.green(bg) + 0.0722 * Color.blue(bg)) / 255.0 > 0.55 && k.alpha >= 45 } }
        val bgC = backgroundColor(k)
        val fgC = if (isDark) 0xFF0A2E33.toInt() else 0xFFFFFFFF.toInt()
        // Keeps the RGB of fgC and forces the alpha byte to 0xCC, giving a softer tone of the same
        // colour.
        val fgSoft = fgC and 0x00FFFFFF or 0xCC000000.toInt()
        val g = HonarWidget.gradients.find { it.first == k.accent } ?: HonarWidget.gradients[0]
        // The accent gradient supplies separate colours for dark and light text. An unknown accent
        // name uses the first gradient.
        val acc = ((if (isDark) g.third else g.second) as Number).toInt()
        val isS = size == "s"
        val isL = size == "l"

        // backgrounds
        views.setInt(R.id.hw_bg, "setColorFilter", bgC)
        // Converts the 15–100 percent setting to 0–255; for example, alpha 80 gives 204.
        views.setInt(R.id.hw_bg, "setImageAlpha", k.alpha * 255 / 100)
        views.setViewVisibility(R.id.hw_pattern, if (k.pattern) View.VISIBLE else View.GONE)
        views.setInt(R.id.hw_pattern, "setColorFilter", if (isDark) 0xFF073F46.toInt() else 0xFFFFFFFF.toInt())
        views.setInt(R.id.hw_pattern, "setImageAlpha", if (isDark) 20 else 26)
        // The hero image stays more visible than the background. Alpha 15 gives 114, and alpha 100
        // gives 255 after the cap.
        views.setInt(R.id.hw_hero, "setImageAlpha", (k.alpha * 165 / 100 + 90).coerceAtMost(255))
        views.setInt(R.id.hw_vignette, "setColorFilter", if (isDark) 0xFF073F46.toInt() else 0xFFFFFFFF.toInt())
        views.setInt(R.id.hw_vignette, "setImageAlpha", if (isDark) 26 else 36)
        views.setInt(R.id.hw_wave, "setColorFilter", acc); views.setInt(R.id.hw_wave, "setImageAlpha", 210)

        // ── clock (city-aware) ──
        val city = HonarWidget.cities[k.city]
        val cityName = city.first as String; val cityTz = city.second as String
        // Passes the zone id to the view's setTimeZone, so the second clock ticks in the city's
        // time without widget refreshes.
        views.setString(R.id.tv_city_time, "setTimeZone", cityTz)
        views.setTextViewText(R.id.tv_city, cityName)
        // offset of the city from Tehran, in minutes
        val now = System.currentTimeMillis(); val diff = (TimeZone.getTimeZone(cityTz).getOffset(now) - TimeZone.getTimeZone("Asia/Tehran").getOffset(now)) / 60000
        // For example, a city at +4:00 against Tehran at +3:30 gives diff 30, shown as "0:30" with
        // the ahead suffix. A diff of -120 shows "2" with the hour word and the behind suffix.
        val diffStr = if (diff == 0) "هم\u200cزمان با تهران" else { val ah = kotlin.math.abs(diff); DateNames.localize((if (ah % 60 == 0) (ah / 60).toString() + " ساعت" else "${ah / 60}:${String.format(Locale.US, "%02d", ah % 60)}") + if (diff < 0) " عقب\u200cتر" else " جلوتر") }
        views.setTextViewText(R.id.tv_off, diffStr)
        views.setViewVisibility(R.id.tv_sec, if (k.seconds) View.VISIBLE else View.GONE)
        // Base sizes depend on the size class and are scaled by the clamped clock factor. For
        // example, L at 1.2 gives 52.8 sp.
        views.setTextViewTextSize(R.id.tv_time, COMPLEX_UNIT_SP, (if (isS) 30f else if (isL) 44f else 38f) * k.clock)
        views.setTextViewTextSize(R.id.tv_sec, COMPLEX_UNIT_SP, (if (isS) 12f else if (isL) 15f else 14f) * k.clock)
        views.setTextViewTextSize(R.id.tv_city_time, COMPLEX_UNIT_SP, (if (isS) 20f else if (isL) 26f else 24f) * k.clock)
        views.setTextViewTextSize(R.id.tv_weekday, COMPLEX_UNIT_SP, 12f * k.text)
        views.setTextViewTextSize(R.id.tv_city, COMPLEX_UNIT_SP, 12f * k.text)
        views.setTextViewTextSize(R.id.tv_off, COMPLEX_UNIT_SP, 10f * k.text)
        listOf(R.id.tv_time, R.id.tv_city_time).forEach { views.setTextColor(it, fgC) }
        listOf(R.id.tv_weekday, R.id.tv_city, R.id.tv_sec).forEach { views.setTextColor(it, acc) }
        views.setTextColor(R.id.tv_off, fgSoft)
        // ── date footer pill ──
        views.setInt(R.id.hw_date_pill, "setBackgroundColor", (acc and 0x00FFFFFF) or 0x8C000000.toInt())

        // Tap clock block → system Alarm app; fall back to the app
        run {
            // The alarm screen is used only if some app can handle it. Otherwise the tap opens the
            // app through command 1.
            val alarmIntent = Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pi = if (alarmIntent.resolveActivity(c.packageManager) != null) PendingIntent.getActivity(c, 9180, alarmIntent, PendingIntent.FLAG_IMMUTABLE) else createOpenIntent(1, c, null)
            views.setOnClickPendingIntent(R.id.hw_clock_area, pi)
        }
        // All three dates are derived from the Tehran calendar day, not the device's.
        val gc = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"))
        val gy = gc.get(Calendar.YEAR)
        val gmIndex = gc.get(Calendar.MONTH)
        val gm = gmIndex + 1
        val gd = gc.get(Calendar.DAY_OF_MONTH)
        // Gregorian → Jalali (year, month, day)
        val gDaysBefore = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        var gy2 = if (gm > 2) gy + 1 else gy
        // Builds a running day count from the Gregorian date. The following steps split it into
        // the Jalali year and the zero-based day of that year.
        val days0 = (gy2 + 3) / 4 + (gy * 365 + 355666) - (gy2 + 99) / 100
        gy2 += 399
        val days = gy2 / 400 + days0 + gd + gDaysBefore[gmIndex]
        val cycleYear = days / 12053 * 33 - 1595
        val cycleRest = days % 12053
        var jy = cycleRest / 1461 * 4 + cycleYear
        var dayOfYear = cycleRest % 1461
        if (dayOfYear > 365) { val d = dayOfYear - 1; jy += d / 365; dayOfYear = d % 365 }
        // The first 186 days of the year are split into 31-day months, and the rest into 30-day
        // months. For example, day index 40 gives month 2, day 10, and index 200 gives month 7,
        // day 15.
        val perJ = intArrayOf(jy, if (dayOfYear < 186) dayOfYear / 31 + 1 else (dayOfYear - 186) / 30 + 7, (if (dayOfYear < 186) dayOfYear % 31 else (dayOfYear - 186) % 30) + 1)
        // With no stored "hoff", the value -1 is subtracted, which moves the Hijri date one day
        // forward.
        val hoff = loadJson(c)?.optInt("hoff", -1) ?: -1
        // Gregorian → Julian day number, shifted by the Hijri day offset, then → Hijri (year, month, day)
        val monthShift = (14 - gm) / 12
        val yy = gy + 4800 - monthShift
        val jdn = yy * 365L + (((monthShift * 12 + gm - 3) * 153L + 2) / 5 + gd) + yy / 4 - yy / 100 + yy / 400 - 32045 - hoff
        // The Hijri year comes from the day number by floor division, so days before the epoch
        // also round down.
        val hy = Math.floorDiv((jdn - 1948439L) * 30L + 10646L, 10631L).toInt()
        // Estimates the month from the days past the first month, clamped to 1..12. The day is
        // then counted from DateNames.islamicMonthStart, so that value sits on the same day-number
        // scale as jdn.
        val hm = Math.min(12, Math.ceil((jdn - (DateNames.islamicMonthStart(hy, 1) + 29)) / 29.5).toInt() + 1).coerceAtLeast(1)
        val hArr = intArrayOf(hy, hm, (jdn - DateNames.islamicMonthStart(hy, hm) + 1L).toInt())
        // The small size shows day and month only. Other sizes add the weekday, the years and a
        // time-of-day emoji by Tehran hour: 5–6, 7–16, 17–18 and the rest. Calendar.DAY_OF_WEEK
        // starts at 1 for Sunday, hence the minus one.
        val faString = if (isS) "${perJ[2]} ${DateNames.persianMonths[perJ[1] - 1]}  •  ${hArr[2]} ${DateNames.hijriMonths[hArr[1] - 1]}  •  $gd ${DateNames.gregorianMonths[gmIndex]}"
            else {
                val h = gc.get(Calendar.HOUR_OF_DAY)
                val em = if (h in 5..6) "🌅" else if (h in 7..16) "☀️" else if (h in 17..18) "🌇" else "🌙"
                "$em " + DateNames.weekdays[gc.get(Calendar.DAY_OF_WEEK) - 1] + " ${perJ[2]} ${DateNames.persianMonths[perJ[1] - 1]} ${perJ[0]}" +
                        "  •  ${hArr[2]} ${DateNames.hijriMonths[hArr[1] - 1]} ${hArr[0]}  •  $gd ${DateNames.gregorianMonths[gmIndex]} $gy"
            }
        views.setTextViewText(R.id.tv_date_r, DateNames.localize(faString))
        views.setTextColor(R.id.tv_date_r, fgC)
        views.setTextViewTextSize(R.id.tv_date_r, COMPLEX_UNIT_SP, (if (isS) 10.5f else if (isL) 12f else 11.5f) * k.text)
        views.setInt(R.id.tv_date_r, "setBackgroundResource", if (isDark) R.drawable.hb_text_field_bg_dark else R.drawable.hb_text_field_bg)
        // date footer opens the app
        views.setOnClickPendingIntent(R.id.tv_date_r, createOpenIntent(4, c, null))

        // ── S: time-first compact — no messages, martyr, or occasions ──
        if (isS) return views

        // refresh and edit buttons (M and L)
        listOf(R.id.btn_refresh, R.id.btn_edit).forEach { b -> views.setInt(b, "setColorFilter", fgSoft); views.setInt(b, "setImageAlpha", 200) }
        // The refresh button sends a broadcast back to HonarWidget with a fixed action and request
        // code. All widgets therefore share one refresh intent.
        views.setOnClickPendingIntent(R.id.btn_refresh, PendingIntent.getBroadcast(c, 9190, Intent(c, HonarWidget::class.java).setAction("ir.jalleno.boshruyeh.WIDGET_REFRESH"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        // The request code contains the widget id, so each widget's edit button opens the config
        // screen with its own EXTRA_APPWIDGET_ID.
        views.setOnClickPendingIntent(R.id.btn_edit, PendingIntent.getActivity(c, 9200 + (widgetId and 0xFFFF), Intent(c, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

        // ── message card — tap opens its url, else the app ──
        val json = loadJson(c)
        // The same pill background is used for the message card and the martyr card.
        val dm = if (isDark) R.drawable.ds_cta_pill else R.drawable.ds_cta_pill_soft
        val msg = json?.optJSONObject("msg")
        // Visibility follows the setting only, and the text below is still filled when the card is
        // hidden.
        views.setViewVisibility(R.id.hw_msg, if (k.msg) View.VISIBLE else View.GONE)
        views.setInt(R.id.hw_msg, "setBackgroundResource", dm)
        if (msg != null) {
            views.setTextViewText(R.id.tv_msg_t, msg.optString("title"))
            val src = msg.optString("source"); val tx = msg.optString("text")
            // The source line is appended only when the source is not blank.
            views.setTextViewText(R.id.tv_msg_b, tx + if (!src.isBlank()) "\n— $src" else "")
            views.setOnClickPendingIntent(R.id.hw_msg, createOpenIntent(3, c, msg.optString("url")))
        } else {
            views.setTextViewText(R.id.tv_msg_t, c.getString(R.string.notification_tips_title))
            // Separates two cases: no server data loaded at all, and data loaded without a
            // message.
            views.setTextViewText(R.id.tv_msg_b, c.getString(if (json == null) R.string.h_msg_b_load else R.string.h_msg_b_off))
            views.setOnClickPendingIntent(R.id.hw_msg, createOpenIntent(3, c, null))
        }
        views.setTextColor(R.id.tv_msg_t, acc); views.setTextColor(R.id.tv_msg_b, fgC)
        views.setTextViewTextSize(R.id.tv_msg_t, COMPLEX_UNIT_SP, 12f * k.text)
        views.setTextViewTextSize(R.id.tv_msg_b, COMPLEX_UNIT_SP, 13f * k.text)

        // ── martyr — L only ──
        if (!isL) return views
        val martyr = json?.optJSONObject("martyr")
        views.setInt(R.id.hw_martyr, "setBackgroundResource", dm)
        // The card is shown only when the setting is on and the server data has a martyr entry.
        views.setViewVisibility(R.id.hw_martyr, if (k.martyr && martyr != null) View.VISIBLE else View.GONE)
        if (martyr != null) {
            views.setTextViewText(R.id.tv_mtag, "🌷 " + martyr.optString("label", c.getString(R.string.label_martyr)))
            views.setTextViewText(R.id.tv_mname, martyr.optString("title"))
            // Newlines are flattened so the quote stays on one line.
            views.setTextViewText(R.id.tv_mquote, martyr.optString("text").replace('\n', ' '))
            // The face image is read from the app files directory. A missing file, or a decoding
            // exception, falls back to the bundled placeholder drawable.
            val face = File(c.filesDir, "widget_m.png"); val bmp = if (face.exists()) try { BitmapFactory.decodeFile(face.path) } catch (_: Exception) { null } else null
            if (bmp != null) views.setImageViewBitmap(R.id.iv_mface, bmp) else views.setImageViewResource(R.id.iv_mface, R.drawable.dk_img_unknown_martyr)
            views.setOnClickPendingIntent(R.id.hw_martyr, createOpenIntent(2, c, martyr.optString("url")))
        }
        views.setTextColor(R.id.tv_mtag, acc); views.setTextColor(R.id.tv_mname, fgC); views.setTextColor(R.id.tv_mquote, fgSoft)
        views.setTextViewTextSize(R.id.tv_mtag, COMPLEX_UNIT_SP, 11f * k.text)
        views.setTextViewTextSize(R.id.tv_mname, COMPLEX_UNIT_SP, 15f * k.text)
        views.setTextViewTextSize(R.id.tv_mquote, COMPLEX_UNIT_SP, 12f * k.text)

        // ── drawer — occasions and today's place ──
        val occ = mutableListOf<String>()
        // Each occasion becomes one entry, with a different marker when its "h" field equals 1.
        // Non-object array elements are skipped.
        json?.optJSONArray("occ")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { o -> occ += "${if (o.optInt("h") == 1) "🔴" else "🗓"} ${o.optString("t")}" } }
        // Today's place from the server data, if it has a title
        json?.optJSONObject("place")?.optString("title")?.takeIf { it.isBlank().not() }?.let { occ += "🏛 جای دیدنی امروز: $it" }
        // With no occasions and no place, the drawer shows a fixed string, so it is never blank.
        if (occ.isEmpty()) occ += c.getString(R.string.h_drawer)
        views.setTextViewText(R.id.tv_drawer, occ.joinToString("   ✦   "))
        views.setTextColor(R.id.tv_drawer, fgSoft)
        views.setTextViewTextSize(R.id.tv_drawer, COMPLEX_UNIT_SP, 11.5f * k.text)
        // Tap the drawer strip → the place url, if any, else the app
        val placeUrl = json?.optJSONObject("place")?.optString("url")
        // A missing or rejected place url still gives a tap target that opens the app.
        views.setOnClickPendingIntent(R.id.tv_drawer, createOpenIntent(5, c, placeUrl))
        return views
    }

    /**
     * A widget size set by its provider class wins over settings. A size of "auto" is measured
     * from the options bundle. Any exception is swallowed, so one failing widget does not stop
     * updateAll.
     */
    fun updateWidget(c: Context, m: AppWidgetManager, id: Int) { try { val k = loadConfig(c, id); var sz = getWidgetSize(c, id); if (sz == null) sz = if (k.size == "auto") sizeFromOptions(m.getAppWidgetOptions(id)) else k.size; m.updateAppWidget(id, buildViews(c, id, k, sz)) } catch (_: Exception) {} }
    /**
     * The hourly tick is rescheduled only while at least one widget exists, so the refresh chain
     * ends once the last widget is removed.
     */
    fun updateAll(c: Context) { val m = AppWidgetManager.getInstance(c); val ids = getWidgetIds(c); ids.forEach { updateWidget(c, m, it) }; if (ids.isNotEmpty()) scheduleTick(c) }


    /**
     * "sky" follows the Tehran hour through hourColor. Other names are looked up in
     * HonarWidget.themes, and an unknown name uses the teal fallback.
     */
    fun backgroundColor(k: WidgetSettings) =
        if (k.bg == "sky") hourColor(this) else HonarWidget.themes.find { it.first == k.bg }?.let { (it.second as Number).toInt() } ?: 0xFF0E7F89.toInt()



}
