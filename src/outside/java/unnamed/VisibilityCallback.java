/*
 * Listener interface with callbacks for a shown and a hidden pair.
 */
package unnamed;

public interface VisibilityCallback {
    public void onShown(gi menu, li item);

    public void onHidden(gi menu, li item);
}
