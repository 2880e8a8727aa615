/*
 * Abstract subtype of BaseAdapterHolder that adds no members of its own.
 */
package unnamed;

public abstract class BaseItemAdapter extends BaseAdapterHolder {
}
