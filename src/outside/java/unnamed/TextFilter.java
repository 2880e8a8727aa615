/*
 * Interface that decides whether a range of text is accepted, given a SpanContext, and exposes a
 * value.
 */
package unnamed;

public interface TextFilter {
    boolean accept(CharSequence text, int start, int end, SpanContext sc);

    Object getValue();
}
