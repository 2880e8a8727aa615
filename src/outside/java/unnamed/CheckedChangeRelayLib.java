// Out of the build: CheckedChangeRelay's kind 0, Material Chip's forwarding to its own
// checked-change listener (the real Chip does this itself).
package unnamed;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

final class CheckedChangeRelayLib {
    public final int kind;
    public final Object target;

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
        }
    }
}
