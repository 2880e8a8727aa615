/*
 * Holds the log tag that WorkLogger builds from "InputMerger", checked to be non-null when the
 * class loads.
 */
package unnamed;

public abstract class InputMergerLog {

    public static final String TAG;

    static {
        String tag = WorkLogger.tagWithPrefix("InputMerger");
        AppUtils.checkNotNullNamed(tag, "tagWithPrefix(\"InputMerger\")");
        TAG = tag;
    }
}
