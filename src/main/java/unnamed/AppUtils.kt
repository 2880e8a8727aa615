/*
 * Gathers app-wide helpers that share no state: starting RingService for call listening,
 * scheduling WorkManager jobs for notices and widget data under fixed unique names, deleting file
 * trees, and Kotlin-style null and lateinit checks. Each check helper builds its exception first
 * and then hands it to trimStackTrace with this companion's class name, which cuts the
 * AppUtils.Companion frames from the top of the thrown trace. The abstract members are a separate
 * contract for subclasses, and no companion helper calls them.
 */
package unnamed

import android.animation.TimeInterpolator
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.util.Base64
import android.util.TypedValue
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import ir.jalleno.boshruyeh.NoticeWorker
import ir.jalleno.boshruyeh.RingService
import ir.jalleno.boshruyeh.WidgetWorker
import java.io.File
import java.security.MessageDigest
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * Subclasses must supply every abstract member; onUpdate alone has a body, which does nothing, so
 * overriding it is optional.
 */
abstract class AppUtils {


    abstract fun setActive(active: Boolean)

    abstract fun reset()

    open fun onUpdate(value: Boolean) {}

    abstract fun release()

    abstract fun setValue(
        target: Any?,
        value: Float,
    )

    abstract fun getValue(target: Any?): Float

    abstract fun applyValue(value: Int)

    companion object {

        // Returns without starting anything when "call_listen" in prefs "hb" is false (it defaults
        // to true) or the token from WebViewCompatUtils.getToken is empty; any exception thrown
        // while starting is swallowed.
        @JvmStatic
        fun startCallListener(context: Context) {
            val prefs = context.getSharedPreferences("hb", 0)
            val listenEnabled = prefs.getBoolean("call_listen", true)
            if (!listenEnabled || WebViewCompatUtils.getToken(context).isEmpty()) return
            try {
                val serviceIntent = Intent(context, RingService::class.java)
                // From API 26, an app in the background can't start a plain service, so the
                // service is started as a foreground service instead.
                if (Build.VERSION.SDK_INT >= 26) {
                    ContextCompat.startForegroundService(context, serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
            } catch (ignored: Exception) {
            }
        }

        /**
         * Schedules NoticeWorker's pass every 15 minutes while a network is up, as the unique
         * periodic work "hb_notices"; work already scheduled under that name is kept.
         */
        @JvmStatic
        fun scheduleBackgroundWork(context: Context) {
            val request = PeriodicWorkRequest.Builder(NoticeWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // Fifteen minutes is WorkManager's minimum periodic interval, and KEEP means repeated
            // calls leave a single schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("hb_notices", ExistingPeriodicWorkPolicy.KEEP, request)
        }

        // Children are visited even after an earlier failure, because the recursive call runs
        // before the &&; the directory itself goes last. A directory whose listing is null yields
        // false.
        @JvmStatic
        fun deleteRecursively(file: File): Boolean =
            if (file.isDirectory) {
                (file.listFiles()?.fold(true) { deleted, child ->
                    deleteRecursively(child) && deleted
                } ?: false) && file.delete()
            } else {
                // A path that doesn't exist is not a directory, so it lands here, and delete
                // returns false.
                file.delete()
            }

        // Two nulls compare equal, a null on only one side gives false, and otherwise
        // first.equals(second) decides.
        @JvmStatic
        fun areEqual(
            first: Any?,
            second: Any?,
        ): Boolean = first == second

        // Drops the last frame whose class equals className and every frame above it; with no
        // match lastIndex stays -1 and the whole trace is kept. For example, [Companion,
        // Companion, Caller, Main] becomes [Caller, Main], and if the final frame matches the
        // trace becomes empty.
        @JvmStatic
        fun trimStackTrace(
            exception: RuntimeException,
            className: String,
        ) {
            val stackTrace = exception.stackTrace
            val length = stackTrace.size
            var lastIndex = -1
            for (index in 0 until length) {
                if (className == stackTrace[index].className) {
                    lastIndex = index
                }
            }
            exception.stackTrace = Arrays.copyOfRange(stackTrace, lastIndex + 1, length)
        }

        @JvmStatic
        fun checkNotNull(value: Any?) {
            if (value == null) {
                val e = NullPointerException()
                trimStackTrace(e, AppUtils.Companion::class.java.name)
                throw e
            }
        }

        @JvmStatic
        fun checkNotNullWithMessage(
            value: Any?,
            message: String,
        ) {
            if (value == null) {
                val e = NullPointerException(message)
                trimStackTrace(e, AppUtils.Companion::class.java.name)
                throw e
            }
        }

        // For example, a name of "id" gives the message "id must not be null".
        @JvmStatic
        fun checkNotNullNamed(
            value: Any?,
            name: String,
        ) {
            if (value == null) {
                val e = NullPointerException("$name must not be null")
                trimStackTrace(e, AppUtils.Companion::class.java.name)
                throw e
            }
        }

        // The first loop passes over the Thread.getStackTrace frames until it reaches this
        // companion, and the second passes over all consecutive companion frames. The frame after
        // them names the reporting method: a caller Foo.bar with name "x" gives "...method
        // Foo.bar, parameter x".
        @JvmStatic
        fun checkParameterNotNull(
            value: Any?,
            name: String,
        ) {
            if (value == null) {
                val stackTrace = Thread.currentThread().stackTrace
                val ownName = AppUtils.Companion::class.java.name
                // Skip frames up to and through this class to find the calling method
                var index = 0
                while (stackTrace[index].className != ownName) {
                    index++
                }
                while (stackTrace[index].className == ownName) {
                    index++
                }
                val element = stackTrace[index]
                val e =
                    NullPointerException(
                        "Parameter specified as non-null is null: method " + element.className + "." +
                            element.methodName + ", parameter " + name,
                    )
                trimStackTrace(e, AppUtils.Companion::class.java.name)
                throw e
            }
        }

        // The return type is Nothing, so callers can use this call where a value is expected.
        @JvmStatic
        fun throwUninitialized(propertyName: String): Nothing {
            val uninitializedPropertyAccessException =
                UninitializedPropertyAccessException("lateinit property $propertyName has not been initialized")
            trimStackTrace(uninitializedPropertyAccessException, AppUtils.Companion::class.java.name)
            throw uninitializedPropertyAccessException
        }

        // Collections.singletonList gives an unmodifiable one-element list, and a null element is
        // allowed.
        @JvmStatic
        fun singletonListOf(element: Any?): List<Any?> {
            return Collections.singletonList(element)
        }

        // Widget data: WidgetWorker hourly under "hb_widget" (HonarWidget cancels that name when
        // the last widget goes), and once now under its own name.
        @JvmStatic
        fun scheduleRefresh(context: Context) {
            // Unlike the notices job, this request has no network constraint.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("hb_widget", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(WidgetWorker::class.java, 1, TimeUnit.HOURS).build())
        }

        // REPLACE cancels any pending or running "hb_widget_now" request before enqueueing this
        // one, so rapid calls collapse into the latest.
        @JvmStatic
        fun refreshData(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork("hb_widget_now", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(WidgetWorker::class.java).build())
        }
    }
}
