// Out of the build: TransformFunction's library modes (0 = kotlinx.coroutines dispatcher lookup,
// 2 = lifecycle SavedStateViewModel initializer, 7 = a coroutine element's simple name).
package unnamed;

final class TransformFunctionLib {
    public static final TransformFunction SIMPLE_NAME = new TransformFunction(1, 7);
    public static final TransformFunction TO_DISPATCHER = new TransformFunction(1, 0);
    public static final TransformFunction VIEW_MODEL_INITIALIZER = new TransformFunction(1, 2);

    /**
     * The result depends on mode: any mode other than 0 and 2 falls to the default branch, so mode
     * 7 gets the simple class name.
     */
    public final Object invoke(final Object arg) {
        return
        switch (mode) {
            case 0: {
                final ContextElement ctx = (ContextElement) arg;
                // Gives null rather than throwing when the element is not a Dispatcher; an
                // argument that is not a ContextElement still fails the cast above.
                yield ctx instanceof Dispatcher ? (Dispatcher) ctx : null;
            }

            case 2: {
                // The extras are only checked for null and not otherwise used; each call builds a
                // new SavedStateViewModel.
                AppUtils.checkParameterNotNull((ViewModelExtras) arg, "$this$initializer");
                yield new SavedStateViewModel();
            }

            default: {
                final NamedElement instance = (NamedElement) arg;
                // A null argument passes the cast, so this check is what rejects it.
                AppUtils.checkParameterNotNull(instance, "it");
                yield instance.getClass().getSimpleName();
            }
        };
    }
}
