package java8.util.function;

/**
 * Keeps first in a and second in b; applyAsInt delegates to IntUnaryOperators.andThen.
 */
final class AndThenIntUnaryOperator implements IntUnaryOperator {
    private final IntUnaryOperator a, b;

    private AndThenIntUnaryOperator(IntUnaryOperator first, IntUnaryOperator second) {
        this.a = first;
        this.b = second;
    }

    public static IntUnaryOperator a(IntUnaryOperator first, IntUnaryOperator second) {
        return new AndThenIntUnaryOperator(first, second);
    }

    @Override
    public int applyAsInt(int operand) {
        return IntUnaryOperators.andThen(a, b).applyAsInt(operand);
    }
}
