package unnamed;

/**
 * Small stateless mapping functions, one per {@link #mode}, shared as singletons.
 */
public final class TransformFunction extends TaskBase implements ResultCallback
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
            case 0: {
                final ContextElement ctx = (ContextElement) arg;
                // Returns null instead of throwing when the context element is not a Dispatcher.
                yield ctx instanceof Dispatcher ? (Dispatcher) ctx : null;
            }

            case 1:
                yield arg;
            case 2: {
                AppUtils.checkParameterNotNull((ViewModelExtras) arg, "$this$initializer");
                yield new SavedStateViewModel();
            }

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

            // Handles mode 7 and any other unlisted mode. The argument must be non-null.
            default: {
                final NamedElement instance = (NamedElement) arg;
                AppUtils.checkParameterNotNull(instance, "it");
                yield instance.getClass().getSimpleName();
            }
        };
    }

    /**
     * Each mode number here must match a case in invoke. The arity of 1 is passed to TaskBase.
     */
    public static final TransformFunction SIMPLE_NAME = new TransformFunction(1, 7);
    public static final TransformFunction TO_DISPATCHER = new TransformFunction(1, 0);
    public static final TransformFunction VIEW_MODEL_INITIALIZER = new TransformFunction(1, 2);
    public static final TransformFunction TO_UPPER_HEX_BYTE = new TransformFunction(1, 4);
    public static final TransformFunction TO_UPPER_HEX_SHORT = new TransformFunction(1, 5);
    public static final TransformFunction IDENTITY = new TransformFunction(1, 1);
    public static final TransformFunction TO_UPPER_HEX = new TransformFunction(1, 3);
    public static final TransformFunction TO_LOWER_HEX = new TransformFunction(1, 6);
}
