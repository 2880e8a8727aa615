/*
 * Holds the state of one paused call to the owner's a method: f stores the value it was resumed
 * with, sets the label's sign bit and calls a again with itself.
 */
package unnamed;

public final class ResumableStep extends r8 {
    public Object result;
    public int label;
    public final Suspendable owner;

    public ResumableStep(Suspendable suspendable, q8 continuation) {
        super(continuation);
        this.owner = suspendable;
    }

    @Override
    public final Object f(Object obj) {
        this.result = obj;
        // Sign bit marks this step as being resumed.
        this.label |= Integer.MIN_VALUE;
        return this.owner.a(null, this);
    }
}
