/*
 * Small parts of the settings screen: the profile header's signed-out state, the update check's
 * answer flag and the sound preview's player release.
 */
package unnamed

import android.media.MediaPlayer
import ir.jalleno.boshruyeh.SettingsActivity

/** Kind 15 (from MultiTask 12 on a 401): the profile header's signed-out state. */
class UiAction(private val kind: Int, private val activity: SettingsActivity) : Runnable {
    override fun run() {
        if (!activity.isFinishing) activity.showSignedOut()
    }
}

/**
 * Whether the update check got its answer; the timeout (MultiTask mode 13) acts only while it is
 * false.
 */
class AnswerState {
    @JvmField @Volatile var answered = false
}

/** Releases a sound preview's player once it has played. */
class ReleaseOnCompletion : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) = mp.release()
}
