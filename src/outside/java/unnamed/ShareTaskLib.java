// Out of the build: ShareTask's mode 2, WorkManager's rescheduling step (notify listeners, clean
// up the work).
package unnamed;

final class ShareTaskLib {
	/**
	 * The parameter names do not match the fields: uri receives the work spec and activity
	 * receives the database.
	 */
	public ShareTaskLib(List text, ResultValue extra, WorkSpecHolder workSpec, WorkDatabase uri) {
		final int mode = 2;
		this.mode = mode;
		this.text = text;
		this.extra = extra;
		this.uri = workSpec;
		this.activity = uri;
	}


	public final void run() {
		switch (mode) {
			default: {
				// Every listener gets the same value, and the work cleanup runs afterwards.
				final Iterator iterator = ((List) item).iterator();
				while (iterator.hasNext()) {
					((ResultListener) iterator.next()).onResult(((ResultValue) extra).value);
				}
				WorkCleanup.cleanup((WorkSpecHolder) uri, (WorkDatabase) activity, (List) item);
				break;
			}
		}
	}
}
