/*
 * Runtime exception that wraps the throwable a callback failed with, together with an int id for
 * that callback.
 */
package unnamed;

public final class CallbackFailure extends RuntimeException {
    public final Throwable cause;

    public final int callbackId;

    public CallbackFailure(int callbackName, Throwable cause) {
        super(cause);
        FormatUtils.checkParameter("callbackName", callbackName);
        this.callbackId = callbackName;
        this.cause = cause;
    }

    /**
     * Returns the stored field, which is the same throwable passed to super.
     */
    @Override
    public final Throwable getCause() {
        return this.cause;
    }
}
