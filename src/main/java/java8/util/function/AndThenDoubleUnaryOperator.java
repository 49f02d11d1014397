package java8.util.function;

/**
 * Keeps first in a and second in b; applyAsDouble delegates to DoubleUnaryOperators.andThen
 * with them.
 */
final class AndThenDoubleUnaryOperator implements DoubleUnaryOperator {
    private final DoubleUnaryOperator a, b;

    private AndThenDoubleUnaryOperator(DoubleUnaryOperator first, DoubleUnaryOperator second) {
        this.a = first;
        this.b = second;
    }

    public static DoubleUnaryOperator a(DoubleUnaryOperator first, DoubleUnaryOperator second) {
        return new AndThenDoubleUnaryOperator(first, second);
    }

    @Override
    public double applyAsDouble(double operand) {
        return DoubleUnaryOperators.andThen(a, b).applyAsDouble(operand);
    }
}
