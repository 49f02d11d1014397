package java8.util.function;

/**
 * Holds no state, so a() always returns the single shared instance.
 */
final class IdentityDoubleUnaryOperator implements DoubleUnaryOperator {
    private static final IdentityDoubleUnaryOperator a = new IdentityDoubleUnaryOperator();

    private IdentityDoubleUnaryOperator() {
    }

    public static DoubleUnaryOperator a() {
        return a;
    }

    @Override
    public double applyAsDouble(double value) {
        return DoubleUnaryOperators.identity().applyAsDouble(value);
    }
}
