// SKELETON (to be written by the settings work).
package unnamed

import ir.jalleno.boshruyeh.SettingsActivity

/** Kind 15: the profile header's signed-out state. */
class UiAction(private val kind: Int, private val activity: SettingsActivity) : Runnable {
    override fun run() = activity.showSignedOut()
}

/** Whether the update check got its answer before the timeout. */
class AnswerState {
    @JvmField @Volatile var answered = false
}
