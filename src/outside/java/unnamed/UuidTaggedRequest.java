/*
 * Concrete TaggedRequest that passes its UUID, state and tag set straight to the superclass
 * constructor.
 */
package unnamed;

import java.util.Set;
import java.util.UUID;

public final class UuidTaggedRequest extends TaggedRequest {
	
	public UuidTaggedRequest(final UUID uuid, final RequestState state, final Set tags) {
		super(uuid, state, tags);
	}

}
