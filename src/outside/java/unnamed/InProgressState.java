/*
 * ReaderText subclass whose only own behavior is returning IN_PROGRESS from toString.
 */
package unnamed;

public final class InProgressState extends ReaderText {

    @Override
    public final String toString() {
        return "IN_PROGRESS";
    }
}
