package unnamed;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

import ir.jalleno.boshruyeh.SettingsActivity;

/**
 * One listener class for two uses, picked by kind. Kind 0 forwards to a Chip, and any other kind
 * passes the checked state to a ResultCallback.
 */
public final class CheckedChangeRelay implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public CheckedChangeRelay(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                // Forward to the chip's own checked-change listener
                Chip chip = (Chip) obj;
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = chip.j;
                // When the field is null, the event is dropped.
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(compoundButton, isChecked);
                    return;
                }
                return;
            default:
                int ignored = SettingsActivity.NONE;
                // For any kind other than 0, target must be a ResultCallback, or this cast throws.
                ResultCallback resultCallback = (ResultCallback) obj;
                AppUtils.checkParameterNotNull(resultCallback, "$change");
                resultCallback.onResult(isChecked);
                return;
        }
    }
}
