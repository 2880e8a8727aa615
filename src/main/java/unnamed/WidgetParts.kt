/*
 * The widget's settings (one per widget id, saved as JSON in hb_widget cfg_<id> by the config
 * screen) and the calendar names and Hijri month arithmetic its date line uses.
 */
package unnamed

/** Defaults as WidgetProvider.loadConfig falls back to them. */
class WidgetSettings {
    @JvmField var size = "auto"
    @JvmField var font = "vazir"
    @JvmField var clock = 1.0f
    @JvmField var text = 1.0f
    @JvmField var bg = "sky"
    @JvmField var alpha = 92
    @JvmField var fg = "auto"
    @JvmField var accent = "gold"
    @JvmField var pattern = true
    @JvmField var seconds = false
    @JvmField var city = 0
    @JvmField var martyr = true
    @JvmField var msg = true
}

object DateNames {
    @JvmField val persianMonths = arrayOf("فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند")
    @JvmField val hijriMonths = arrayOf("محرم", "صفر", "ربیع‌الاول", "ربیع‌الثانی", "جمادی‌الاول", "جمادی‌الثانی", "رجب", "شعبان", "رمضان", "شوال", "ذی‌القعده", "ذی‌الحجه")
    @JvmField val gregorianMonths = arrayOf("ژانویه", "فوریه", "مارس", "آوریل", "مه", "ژوئن", "ژوئیه", "اوت", "سپتامبر", "اکتبر", "نوامبر", "دسامبر")
    /** From Sunday, as Calendar.DAY_OF_WEEK - 1. */
    @JvmField val weekdays = arrayOf("یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه")

    @JvmStatic fun localize(s: String): String = AppUpdater.toPersianDigits(s)

    /** Day number of the first of month [m] of Hijri year [y] (arithmetic calendar, epoch 1948439). */
    @JvmStatic fun islamicMonthStart(y: Int, m: Int): Long =
        Math.ceil(29.5 * (m - 1)).toLong() + (y - 1) * 354L + Math.floorDiv(3 + 11 * y, 30) + 1948439L
}
