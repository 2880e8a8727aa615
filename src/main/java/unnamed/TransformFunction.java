package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Small stateless mapping functions, one per {@link #mode}, shared as singletons: the byte to hex
 * digits formatters (the signer check's digest) and the identity.
 */
public final class TransformFunction extends Lambda implements Function1
{
    public final int mode;


    public TransformFunction(int arity, int mode)
    {
        super(arity);
        this.mode = mode;
    }

    /**
     * The mode picks the mapping. An argument of the wrong type throws ClassCastException.
     */
    @Override
    public final Object invoke(final Object arg) {
        return
        switch (mode) {
            default:
                yield arg;
            case 3:
                // Only the low 8 bits are printed, as two uppercase hex digits: 255 gives "FF",
                // 256 gives "00", and -1 gives "FF".
                yield String.format("%02X", Byte.valueOf(((Number) arg).byteValue()));
            case 4:
                yield String.format("%02X", Byte.valueOf(((Number) arg).byteValue()));
            case 5:
                yield String.format("%02X", Byte.valueOf(((Number) arg).byteValue()));
            case 6:
                // Same as the modes above, but in lowercase: 171 gives "ab".
                yield String.format("%02x", Byte.valueOf(((Number) arg).byteValue()));

        };
    }

    /**
     * Each mode number here must match a case in invoke. The arity of 1 is passed to Lambda.
     */
    public static final TransformFunction TO_UPPER_HEX_BYTE = new TransformFunction(1, 4);
    public static final TransformFunction TO_UPPER_HEX_SHORT = new TransformFunction(1, 5);
    public static final TransformFunction IDENTITY = new TransformFunction(1, 1);
    public static final TransformFunction TO_UPPER_HEX = new TransformFunction(1, 3);
    public static final TransformFunction TO_LOWER_HEX = new TransformFunction(1, 6);
}
