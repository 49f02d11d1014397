/*
 * Presents two double operators as one composed DoubleUnaryOperator, which can be created only
 * through of because the constructor is private.
 */
package java8.util.function;

/**
 * Order is kept: first and second pass in that order to
 * DoubleUnaryOperators.compose.
 */
final class ComposeDoubleUnaryOperator implements DoubleUnaryOperator {
    private final DoubleUnaryOperator first, second;

    private ComposeDoubleUnaryOperator(DoubleUnaryOperator first, DoubleUnaryOperator second) {
        this.first = first;
        this.second = second;
    }

    public static DoubleUnaryOperator of(DoubleUnaryOperator first, DoubleUnaryOperator second) {
        return new ComposeDoubleUnaryOperator(first, second);
    }

    @Override
    public double applyAsDouble(double value) {
        // The operator from DoubleUnaryOperators.compose is requested again on every call, and its
        // result is returned unchanged.
        return DoubleUnaryOperators.compose(first, second).applyAsDouble(value);
    }
}
