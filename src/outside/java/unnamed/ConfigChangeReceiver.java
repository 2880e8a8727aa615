/*
 * Value consumer that marks the holder's fragment state as not saved whenever it receives a value.
 * Kind 0 expects a Configuration and other kinds expect an Intent.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Configuration;

public final class ConfigChangeReceiver implements ValueConsumer {
    public final int kind;
    public final ComponentHolder holder;

    public ConfigChangeReceiver(ComponentHolder componentHolder, int i) {
        this.kind = i;
        this.holder = componentHolder;
    }

    @Override // unnamed.ValueConsumer
    public final void accept(Object what) {
        switch (this.kind) {
            case 0:
                // The cast only checks the value's type and throws ClassCastException on a
                // mismatch. The value is not used further.
                what = (Configuration) what;
                this.holder.fragments.noteStateNotSaved();
                return;
            default:
                what = (Intent) what;
                this.holder.fragments.noteStateNotSaved();
        }
    }
}
