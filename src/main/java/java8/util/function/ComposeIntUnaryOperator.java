/*
 * Presents two int operators as one composed IntUnaryOperator, which can be created only through
 * of.
 */
package java8.util.function;

/**
 * Keeps first and second; IntUnaryOperators.compose receives them in that order.
 */
final class ComposeIntUnaryOperator implements IntUnaryOperator {
    private final IntUnaryOperator first, second;

    private ComposeIntUnaryOperator(IntUnaryOperator first, IntUnaryOperator second) {
        this.first = first;
        this.second = second;
    }

    public static IntUnaryOperator of(IntUnaryOperator first, IntUnaryOperator second) {
        return new ComposeIntUnaryOperator(first, second);
    }

    @Override
    public int applyAsInt(int value) {
        // The operator from IntUnaryOperators.compose is requested again on every call, and
        // nothing is cached.
        return IntUnaryOperators.compose(first, second).applyAsInt(value);
    }
}
