/*
 * IndexedBase subclass that only passes its index to the parent constructor.
 */
package unnamed;

public final class IndexedItem extends IndexedBase {
    public IndexedItem(int index) {
        super(index);
    }
}
