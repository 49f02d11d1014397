/*
 * Presents two int operators as one IntUnaryOperator, which can be created only through of because
 * the constructor is private.
 */
package java8.util.function;

/**
 * Keeps first and second; applyAsInt delegates to IntUnaryOperators.andThen.
 */
final class AndThenIntUnaryOperator implements IntUnaryOperator {
    private final IntUnaryOperator first, second;

    private AndThenIntUnaryOperator(IntUnaryOperator first, IntUnaryOperator second) {
        this.first = first;
        this.second = second;
    }

    public static IntUnaryOperator of(IntUnaryOperator first, IntUnaryOperator second) {
        return new AndThenIntUnaryOperator(first, second);
    }

    @Override
    public int applyAsInt(int operand) {
        // The operator from IntUnaryOperators.andThen is requested again on every call, and
        // nothing is cached.
        return IntUnaryOperators.andThen(first, second).applyAsInt(operand);
    }
}
