package unnamed;

import android.widget.CompoundButton;

import kotlin.jvm.functions.Function1;

/**
 * Passes the checked state to a Function1 (kind 1, the settings switches). Kind 0, a Chip's
 * forwarding, is library internals (CheckedChangeRelayLib, out of the build).
 */
public final class CheckedChangeRelay implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public CheckedChangeRelay(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            default:
                // Target must be a Function1, or this cast throws.
                Function1 resultCallback = (Function1) obj;
                AppUtils.checkParameterNotNull(resultCallback, "$change");
                resultCallback.invoke(isChecked);
                return;
        }
    }
}
