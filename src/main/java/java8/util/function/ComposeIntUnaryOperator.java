package java8.util.function;

/**
 * Keeps first in a and second in b; IntUnaryOperators.compose receives them in that order.
 */
final class ComposeIntUnaryOperator implements IntUnaryOperator {
    private final IntUnaryOperator a, b;

    private ComposeIntUnaryOperator(IntUnaryOperator first, IntUnaryOperator second) {
        this.a = first;
        this.b = second;
    }

    public static IntUnaryOperator a(IntUnaryOperator first, IntUnaryOperator second) {
        return new ComposeIntUnaryOperator(first, second);
    }

    @Override
    public int applyAsInt(int value) {
        return IntUnaryOperators.compose(a, b).applyAsInt(value);
    }
}
