/*
 * Keeps b of a ChipTextInputComboView in step with the typed text. After each edit the text goes
 * through ChipTextInputComboView.a, and "00", also passed through a, stands in for empty input or
 * an empty result.
 */
package com.google.android.material.timepicker;

import android.text.Editable;
import android.text.TextUtils;

import unnamed.TextWatcherBase;

public final class a extends TextWatcherBase {
    public final ChipTextInputComboView b;

    public a(ChipTextInputComboView chipTextInputComboView) {
        this.b = chipTextInputComboView;
    }

    @Override
    // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        if (TextUtils.isEmpty(editable)) {
            ChipTextInputComboView chipTextInputComboView = this.b;
            // Deleting the last digit, for example, shows the formatted "00" instead of a blank
            // field.
            chipTextInputComboView.b.setText(ChipTextInputComboView.a(chipTextInputComboView, "00"));
            return;
        }
        ChipTextInputComboView chipTextInputComboView2 = this.b;
        String text = ChipTextInputComboView.a(chipTextInputComboView2, editable);
        chipTextInputComboView2.b.setText(TextUtils.isEmpty(text) ? ChipTextInputComboView.a(chipTextInputComboView2, "00") : text);
    }
}
