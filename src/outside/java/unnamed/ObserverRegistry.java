/*
 * Abstract base holding an insertion-ordered listener set and a cache map. reset does nothing
 * unless a subclass overrides it.
 */
package unnamed;

import java.util.HashMap;
import java.util.LinkedHashSet;

public abstract class ObserverRegistry {
    public final HashMap cache;
    public final LinkedHashSet listeners;

    public ObserverRegistry() {
        this.listeners = new LinkedHashSet<>();
        this.cache = new HashMap<>();
    }

    public void reset() {
    }
}
