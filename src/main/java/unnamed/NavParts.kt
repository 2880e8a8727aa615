/*
 * The pieces NavBar builds its tabs from: the item spec, the views kept per tab, and the tab's
 * listeners, label typefaces and round icon outline.
 */
package unnamed

import android.graphics.Outline
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import ir.jalleno.boshruyeh.NavBar
import ir.jalleno.boshruyeh.R

/** One tab: a center item is drawn as the raised round button. */
class NavItem(@JvmField val id: Int, @JvmField val iconRes: Int, @JvmField val labelRes: Int, @JvmField val isCenter: Boolean)

/** The views of one tab; [indicator] (the ring) and [iconRes] only for the center item. */
class NavItemHolder(
    @JvmField val root: View,
    @JvmField val backdrop: View,
    @JvmField val icon: ImageView,
    @JvmField val label: TextView,
    @JvmField val badge: TextView,
    @JvmField val isCenter: Boolean,
    @JvmField val indicator: View?,
    @JvmField val iconRes: Int,
)

/** A tap selects the tab and tells the bar's listeners. */
class NavClickListener(private val bar: NavBar, private val id: Int) : View.OnClickListener {
    override fun onClick(v: View) = bar.selectItem(id, true)
}

/** Kind 1: a pressed tab shrinks a little and springs back on release, unless motion is reduced. */
class NavTouchListener(private val kind: Int, private val bar: NavBar) : View.OnTouchListener {
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        if (kind != 1 || bar.reduceMotion) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90L).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(160L).start()
        }
        return false
    }
}

/** The labels' typeface: 0 regular, 1 bold; the system's when the font cannot be loaded. */
class NavTypefaceLoader(private val bar: NavBar, private val kind: Int) : () -> Typeface {
    override fun invoke(): Typeface =
        (try { ResourcesCompat.getFont(bar.context, if (kind == 1) R.font.vazir_bold else R.font.vazir) } catch (e: Exception) { null })
            ?: if (kind == 1) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
}

/** Kind 0: a round outline, so the center icon is clipped to a circle. */
class CornerOutlineProvider(private val kind: Int) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        if (kind == 0) outline.setOval(0, 0, view.width, view.height) else outline.setRect(0, 0, view.width, view.height)
    }
}
