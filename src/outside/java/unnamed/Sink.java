/*
 * Interface for attaching a handler, processing payloads, mapping values, handling errors and
 * reporting closure.
 */
package unnamed;

public interface Sink {
    void attach(SinkHandler handler);

    Object process(Payload item, ResumableStep resumableStep);

    boolean handleError(Throwable th);

    Object transform(Object obj);

    boolean isClosed();

}
