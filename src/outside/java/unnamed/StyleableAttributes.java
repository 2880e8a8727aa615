/*
 * Holds one shared static array of integer ids named attributes.
 */
package unnamed;

public abstract class StyleableAttributes {
    public static final int[] attributes = {16842948, 16842987, 16842993, 2130903481, 2130903482, 2130903483, 2130903484, 2130903485, 2130903629, 2130903908, 2130903962, 2130903969};
}
