/*
 * Adapts a sequence to Iterable by handing out the wrapped sequence's own iterator on each call.
 */
package unnamed;

import java.util.Iterator;

public final class WrappedIterable implements Iterable {
    public final ItemSequence items;

    public WrappedIterable(BasicSequence sequence) {
        this.items = sequence;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return this.items.iterator();
    }
}
