/*
 * Holds two fixed public int arrays, with two and seven entries, shared as static constants.
 */
package unnamed;

public abstract class ThemeAttrs {

    public static final int[] colorAttrs = {2130903618, 2130903987};
    public static final int[] styleAttrs = {16842931, 2130903630, 2130903631, 2130903632, 2130903677, 2130903686, 2130903687};

}
