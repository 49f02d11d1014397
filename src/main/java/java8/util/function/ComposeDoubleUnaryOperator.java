package java8.util.function;

/**
 * Order is kept: first goes in a, second in b, and both pass in that order to
 * DoubleUnaryOperators.compose.
 */
final class ComposeDoubleUnaryOperator implements DoubleUnaryOperator {
    private final DoubleUnaryOperator a, b;

    private ComposeDoubleUnaryOperator(DoubleUnaryOperator first, DoubleUnaryOperator second) {
        this.a = first;
        this.b = second;
    }

    public static DoubleUnaryOperator a(DoubleUnaryOperator first, DoubleUnaryOperator second) {
        return new ComposeDoubleUnaryOperator(first, second);
    }

    @Override
    public double applyAsDouble(double value) {
        return DoubleUnaryOperators.compose(a, b).applyAsDouble(value);
    }
}
