/*
 * Loading this class builds a "ConstraintTracker" tag through Rg.d; PRIORITY stays 0.
 */
package unnamed;

public abstract class ConstraintTrackerTag {
    public static final int PRIORITY;

    static {
        PRIORITY = 0;
        df.f(Rg.d("ConstraintTracker"), "tagWithPrefix(\"ConstraintTracker\")");
    }
}
