package ir.jalleno.boshruyeh;

import android.app.Application;
import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for tests and the starter: a device creates the manifest's providers before the
 * app's first component, Robolectric does not, so this does it (WorkManager's start-up provider).
 * Each test has a files folder of its own, while a library's static cache of folders outlives the
 * test (FileProvider's): it starts empty, as in a new process.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Robolectric.setupContentProvider(InitializationProvider.class, "ir.jalleno.boshruyeh.androidx-startup");
    }
}
