/*
 * Supplies one shared DoubleUnaryOperator whose result comes from DoubleUnaryOperators.identity.
 */
package java8.util.function;

/**
 * Holds no state, so instance() always returns the single shared instance.
 */
final class IdentityDoubleUnaryOperator implements DoubleUnaryOperator {
    /**
     * Created when the class is initialized, and the private constructor keeps it the only
     * instance.
     */
    private static final IdentityDoubleUnaryOperator INSTANCE = new IdentityDoubleUnaryOperator();

    private IdentityDoubleUnaryOperator() {
    }

    public static DoubleUnaryOperator instance() {
        return INSTANCE;
    }

    @Override
    public double applyAsDouble(double value) {
        // identity() is requested again on every call rather than the value being returned
        // directly.
        return DoubleUnaryOperators.identity().applyAsDouble(value);
    }
}
