package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import ir.jalleno.boshruyeh.MainActivity;


/**
 * A dialog click handler; type 0 is the search dialog's search button. The type field decides how
 * owner and payload are cast, so whoever creates it must pass the pair that matches the type.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Object owner;
    public final Object payload;

    public ActionClickListener(Object owner, int type, Object payload) {
        this.type = type;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object payload = this.payload;
        Object owner = this.owner;
        // Type 0 submits the text field's contents. The older build's update dialog used types 1
        // and 2; that updater is out of the build (AppUpdater does the job).
        switch (this.type) {
            case 0:
                MainActivity mainActivity = (MainActivity) owner;
                AppUtils.checkParameterNotNull(mainActivity, "this$0");
                EditText input = (EditText) payload;
                AppUtils.checkParameterNotNull(input, "$input");
                mainActivity.submitInput(input.getText().toString());
                return;
        }
    }
}
