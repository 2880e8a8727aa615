// Out of the build: WidgetProvider's library members, merged into it by R8: SupportSQLiteOpenHelper
// .Factory (create), ViewModelProvider.Factory (instantiate, createWith), ProfileInstaller's result
// callback (onInstallResult), TypefaceCompat's style extractor (countOf, flagOf) and small helpers.
package unnamed

import android.graphics.Path
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import java.util.Collections

/**
 * The kind code chooses behaviour in instantiate and onInstallResult. The no-argument constructor
 * uses 19 and the RecyclerView constructor uses 9, so both reach the reflective branch of
 * instantiate.
 */
class WidgetProviderLib(val kind: Int) : Creator, Configurable, Provider, Lifecycle {

    constructor() : this(19) {
        Collections.emptyList<Any>()
        Collections.emptyList<Any>()
    }

    constructor(view: RecyclerView) : this(9)


    /**
     * Copies the five fields out of params unchanged into a new WidgetImpl, so that each call
     * yields a separate handle.
     */
    override fun create(params: CreateParams): DatabaseHandle {
        val name = params.name
        val key = params.key
        val context = params.context
        val enabled = params.enabled
        val silent = params.silent
        return WidgetImpl(context, name, key, enabled, silent)
    }

    /**
     * The extras are ignored, so this gives exactly what instantiate gives for the same class.
     */
    override fun createWith(modelClass: Class<*>, extras: InstanceExtras): Instance {
        return instantiate(modelClass)
    }

    /**
     * Kinds 0 and 3 return a fixed model and ignore modelClass. Any other kind needs modelClass to
     * have a no-argument constructor whose result is an Instance. The three checked reflection
     * failures are rethrown as RuntimeException with the class named.
     */
    override fun instantiate(modelClass: Class<*>): Instance {
        return when (kind) {

            0 -> LegacyModel(true)
            3 -> DefaultModel()
            else -> {
                try {
                    modelClass.getDeclaredConstructor().newInstance() as Instance
                } catch (e: NoSuchMethodException) {
                    throw RuntimeException("Cannot create an instance of $modelClass", e)
                } catch (e: InstantiationException) {
                    throw RuntimeException("Cannot create an instance of $modelClass", e)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException("Cannot create an instance of $modelClass", e)
                }
            }
        }
    }

    companion object {
        var primary: WidgetProvider? = null
        var secondary: WidgetProvider? = null
        // ── straight line path from (x1, y1) to (x2, y2) ──
        fun makeLine(x1: Float, y1: Float, x2: Float, y2: Float): Path { val p = Path(); p.moveTo(x1, y1); p.lineTo(x2, y2); return p }
    }

    /**
     * The item must be a CountedItem; any other value, or null, makes the cast throw.
     */
    fun countOf(item: Any?): Int = (item as CountedItem).count

    fun flagOf(item: Any?): Boolean = (item as CountedItem).flag

    override fun onInstallResult(code: Int, data: Serializable?) {
        // Kind 5 ignores results entirely. Other kinds name the code and log only codes 6, 7 and
        // 8, passing data as the throwable. Code 9 and unknown codes get an empty name.
        when (kind) {
            5 -> {
            }
            else -> {
                val name: String = when (code) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                if (code == 6 ||
                    code == 7 ||
                    code == 8
                ) {
                    Log.e("ProfileInstaller", name, data as Throwable?)
                }
            }}
    }

    fun isBlankText(text: CharSequence?): Boolean {
        return false
    }
    private fun handleEvent(event: Int, extra: Serializable?) {
    }
}
