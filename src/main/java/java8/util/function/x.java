package java8.util.function;

/**
 * Keeps first in a and second in b; applyAsInt delegates to IntUnaryOperators.andThen.
 */
final class x implements IntUnaryOperator {
    private final IntUnaryOperator a, b;

    private x(IntUnaryOperator first, IntUnaryOperator second) {
        this.a = first;
        this.b = second;
    }

    public static IntUnaryOperator a(IntUnaryOperator first, IntUnaryOperator second) {
        return new x(first, second);
    }

    @Override
    public int applyAsInt(int operand) {
        return IntUnaryOperators.andThen(a, b).applyAsInt(operand);
    }
}
