/*
 * Presents two double operators as one DoubleUnaryOperator, which can be created only through of
 * because the constructor is private.
 */
package java8.util.function;

/**
 * Keeps first and second; applyAsDouble delegates to DoubleUnaryOperators.andThen
 * with them.
 */
final class AndThenDoubleUnaryOperator implements DoubleUnaryOperator {
    private final DoubleUnaryOperator first, second;

    private AndThenDoubleUnaryOperator(DoubleUnaryOperator first, DoubleUnaryOperator second) {
        this.first = first;
        this.second = second;
    }

    public static DoubleUnaryOperator of(DoubleUnaryOperator first, DoubleUnaryOperator second) {
        return new AndThenDoubleUnaryOperator(first, second);
    }

    @Override
    public double applyAsDouble(double operand) {
        // The result is whatever the operator from DoubleUnaryOperators.andThen returns, and that
        // operator is requested again on every call.
        return DoubleUnaryOperators.andThen(first, second).applyAsDouble(operand);
    }
}
