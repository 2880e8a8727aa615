package unnamed;

import java.util.NoSuchElementException;

/**
 * Behaves like NoSuchElementException but can be caught as its own type.
 */
public final class MissingElementException extends NoSuchElementException {
    /**
     * Constructs a {@code NoSuchElementException} with the specified detail
     * message.  A detail message is a String that describes this particular
     * exception.
     *
     * @param s the String that specifies the detail message
     */
    public MissingElementException(String s) {
        super(s);
    }
}
