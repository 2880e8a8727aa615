/*
 * The widget config screen's small callbacks (R8 had merged them into lambda holders): each
 * control reads its value through a ConfigValue, writes it through a ConfigUpdate, and the
 * bindings bring the controls back in line with the settings.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.slider.LabelFormatter
import com.google.android.material.slider.Slider
import ir.jalleno.boshruyeh.HonarWidget
import ir.jalleno.boshruyeh.R
import ir.jalleno.boshruyeh.WidgetConfigActivity
import org.json.JSONObject
import kotlin.math.roundToInt

/** A setting's current value (or one of the screen's colours), by [n]. */
class ConfigValue(private val act: WidgetConfigActivity, private val n: Int) : () -> Any {
    /**
     * The numbering differs from ConfigUpdate's: here 1 reads text and 9 reads msg, while there 0
     * writes text and 8 writes msg. Numbers 0, 14 and any other value give theme colours rather
     * than settings, so a control's reader and writer are built with different numbers.
     */
    override fun invoke(): Any {
        val settings = act.settings
        return when (n) {
            0 -> ContextCompat.getColor(act, R.color.bh_on_surface_variant)
            1 -> settings.text
            2 -> settings.bg
            3 -> settings.alpha
            4 -> settings.accent
            5 -> settings.fg
            6 -> settings.pattern
            7 -> settings.seconds
            8 -> settings.martyr
            9 -> settings.msg
            // City goes out as a String so it can be compared with the string values of the choice
            // chips; ConfigUpdate 9 turns it back with toInt.
            10 -> settings.city.toString()
            11 -> settings.size
            12 -> settings.font
            13 -> settings.clock
            14 -> ContextCompat.getColor(act, R.color.bh_surface_container_high)
            else -> ContextCompat.getColor(act, R.color.bh_primary)
        }
    }
}

/** Sets one setting, by [n], then redraws the preview. */
class ConfigUpdate(private val act: WidgetConfigActivity, private val n: Int) : (Any?) -> Unit {
    /**
     * The settings are read from the activity on every call, so after the footer reset replaces
     * act.settings, writes go to the new object. A value of the wrong type throws
     * ClassCastException from its cast.
     */
    override fun invoke(v: Any?) {
        val settings = act.settings
        when (n) {
            0 -> settings.text = (v as Number).toFloat()
            1 -> settings.bg = v as String
            2 -> settings.alpha = (v as Number).toInt()
            3 -> settings.accent = v as String
            4 -> settings.fg = v as String
            5 -> settings.pattern = v as Boolean
            6 -> settings.seconds = v as Boolean
            7 -> settings.martyr = v as Boolean
            8 -> settings.msg = v as Boolean
            9 -> settings.city = (v as String).toInt()
            10 -> settings.size = v as String
            11 -> settings.font = v as String
            12 -> settings.clock = (v as Number).toFloat()
        }
        // The preview is redrawn after every call, even when n matches no branch.
        act.updatePreview()
    }
}

/** Kind 1: Save. Kind 0: the footer, back to the default settings. */
class ClickListener(private val act: WidgetConfigActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (kind == 0) {
            // Replacing the object restores the WidgetSettings defaults. Each binding is then
            // called with no arguments so the controls show those defaults again, and the preview
            // is redrawn last.
            act.settings = WidgetSettings()
            for (b in act.bindings) (b as () -> Any?).invoke()
            act.updatePreview()
            return
        }
        val settings = act.settings
        // Floats go through their decimal string, so 1.1f is saved as 1.1 rather than the widened
        // 1.100000023841858.
        val j = JSONObject().put("size", settings.size).put("font", settings.font).put("clock", settings.clock.toString().toDouble())
            .put("text", settings.text.toString().toDouble()).put("bg", settings.bg).put("alpha", settings.alpha).put("fg", settings.fg)
            .put("accent", settings.accent).put("pattern", settings.pattern).put("seconds", settings.seconds).put("city", settings.city)
            .put("martyr", settings.martyr).put("msg", settings.msg)
        // The key is per widget, for example cfg_42 for widget 42. apply writes to disk later, but
        // the in-memory preferences already hold the value when the widget is redrawn on the next
        // line.
        act.getSharedPreferences("hb_widget", 0).edit().putString("cfg_" + act.widgetId, j.toString()).apply()
        HonarWidget.updater.updateWidget(act, AppWidgetManager.getInstance(act), act.widgetId)
        // RESULT_OK with the widget id in the extras reports the configuration as done before the
        // screen closes.
        act.setResult(android.app.Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, act.widgetId))
        act.finish()
    }
}

/** Makes one choice chip (value, label); a tap selects it and restyles the group. */
class ChoiceViewFactory(
    private val act: WidgetConfigActivity, private val afterChange: ((Any?) -> Unit)?, private val chips: ArrayList<Any?>,
    private val onChange: (Any?) -> Unit, private val selection: () -> Any?,
) : (String, String) -> View {
    override fun invoke(value: String, label: String): View {
        val chip = TextView(act)
        chip.text = label
        chip.textSize = 13f
        chip.gravity = Gravity.CENTER
        chip.setPadding(act.dpToPx(14f), act.dpToPx(8f), act.dpToPx(14f), act.dpToPx(8f))
        // The order matters: the value is set first, so the restyle reads the new selection, and
        // afterChange runs last.
        chip.setOnClickListener {
            onChange(value)
            WidgetConfigActivity.styleChoices(chips, selection, act)
            afterChange?.invoke(value)
        }
        // Each chip is kept as a (value, view) pair in the shared list, which styleChoices walks
        // to restyle the whole group.
        chips.add(Pair(value, chip))
        return chip
    }
}

class ChoiceRefresher(private val chips: ArrayList<Any?>, private val selection: () -> Any?, private val act: WidgetConfigActivity) : () -> Unit {
    override fun invoke() = WidgetConfigActivity.styleChoices(chips, selection, act)
}

class SliderSync(private val slider: Slider, private val step: Float, private val value: () -> Any?, private val from: Float, private val to: Float) : () -> Unit {
    override fun invoke() = WidgetConfigActivity.syncSliderValue(slider, step, value, from, to)
}

class SliderChangeListener(private val onChange: (Any?) -> Unit, private val act: WidgetConfigActivity) : Slider.OnChangeListener {
    /**
     * fromUser is ignored, so a change the user did not make also reaches onChange and redraws the
     * preview. The value arrives as a Float, which ConfigUpdate's Number casts accept.
     */
    override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) = onChange(value)
}

/** The slider's bubble: a percentage (scales 0.7-1.5 as 70-150). */
class ValueLabelFormatter(private val to: Float) : LabelFormatter {
    /**
     * Ranges ending above 2 are treated as already in percent, so an alpha of 92 shows as ۹۲٪.
     * Scales are multiplied by 100 and rounded: 1.25 shows as ۱۲۵٪, and 0.7f, which is slightly
     * off in binary, still rounds to 70.
     */
    override fun getFormattedValue(value: Float): String =
        AppUpdater.toPersianDigits((if (to > 2f) value else value * 100f).roundToInt().toString()) + "٪"
}

class SwatchClick(
    private val onChange: (Any?) -> Unit, private val name: String, private val act: WidgetConfigActivity,
    private val refreshers: ArrayList<Any?>, private val options: ArrayList<Any?>, private val selection: () -> Any?,
    private val gradientDefault: String?,
) : View.OnClickListener {
    /**
     * The swatch's name is written first so that styleColorSwatches, reading the selection, marks
     * the tapped swatch.
     */
    override fun onClick(v: View?) {
        onChange(name)
        WidgetConfigActivity.styleColorSwatches(refreshers, options, selection, gradientDefault, act)
    }
}

class SwatchSync(
    private val refreshers: ArrayList<Any?>, private val options: ArrayList<Any?>, private val selection: () -> Any?,
    private val gradientDefault: String?, private val act: WidgetConfigActivity,
) : () -> Unit {
    override fun invoke() = WidgetConfigActivity.styleColorSwatches(refreshers, options, selection, gradientDefault, act)
}

class SwitchChange(private val onChange: (Any?) -> Unit, private val act: WidgetConfigActivity) : CompoundButton.OnCheckedChangeListener {
    /**
     * isChecked is passed on as a Boolean, the type the switch settings' casts expect.
     */
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) = onChange(isChecked)
}

/** A callback that does nothing. */
class ItemCallbacks private constructor() : (Any?) -> Unit {
    override fun invoke(v: Any?) {}

    companion object {
        /**
         * The constructor is private, so every user of NONE shares this one instance.
         */
        @JvmField val NONE = ItemCallbacks()
    }
}
