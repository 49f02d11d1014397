package java8.util.function;

/**
 * Holds no state, so a() always returns the single shared instance.
 */
final class o_2 implements DoubleUnaryOperator {
    private static final o_2 a = new o_2();

    private o_2() {
    }

    public static DoubleUnaryOperator a() {
        return a;
    }

    @Override
    public double applyAsDouble(double value) {
        return DoubleUnaryOperators.identity().applyAsDouble(value);
    }
}
