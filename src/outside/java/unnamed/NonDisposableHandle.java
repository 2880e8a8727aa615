/*
 * Shared no-op handle: dispose does nothing and onCancel returns false, so it can be passed
 * wherever a handle or cancel listener is required but nothing needs releasing.
 */
package unnamed;

public final class NonDisposableHandle implements DisposableHandle, CancellationListener {
	
	public static final NonDisposableHandle INSTANCE = new NonDisposableHandle();
	
	@Override public void dispose() {
	}
	
	@Override public boolean onCancel(final Throwable throwable) {
		return false;
	}
	
	@Override public String toString() {
		return "NonDisposableHandle";
	}
	
}
