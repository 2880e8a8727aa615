/*
 * Tracks, in a shared AtomicBoolean, whether the IME is among the window's controllable insets
 * types. The system calls this listener whenever that set changes, and the owner of the boolean
 * can read it from any thread.
 */
package unnamed;

import android.view.WindowInsetsController;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ImeVisibilityListener implements WindowInsetsController.OnControllableInsetsChangedListener {
    /**
     * Owned by the caller, which passes it in and reads it; this listener only ever writes it.
     */
    public final AtomicBoolean imeVisible;

    public ImeVisibilityListener(AtomicBoolean atomicBoolean) {
        this.imeVisible = atomicBoolean;
    }

    @Override
    public final void onControllableInsetsChanged(WindowInsetsController windowInsetsController,
            int typeMask) {
        AtomicBoolean atomicBoolean = this.imeVisible;
        // 8 is the IME insets type bit
        boolean visible = (typeMask & 8) != 0;
        // The flag is overwritten on every change, so it reflects only the latest reported mask.
        atomicBoolean.set(visible);
    }
}
