/*
 * Gives a BinaryOperator that picks between two operands using a comparator given to of(). The
 * comparator is its only state, and apply builds BinaryOperators.minBy with it again on every
 * call.
 */
package java8.util.function;

import java.util.Comparator;

/**
 * Keeps only the comparator; apply passes it and both operands to BinaryOperators.minBy.
 */
final class MinByBinaryOperator<T> implements BinaryOperator<T> {
    private final Comparator<? super T> comparator;

    private MinByBinaryOperator(Comparator<? super T> comparator) {
        this.comparator = comparator;
    }

    public static <T> BinaryOperator<T> of(Comparator<? super T> comparator) {
        return new MinByBinaryOperator<>(comparator);
    }

    @Override
    public T apply(T t, T u) {
        // The operands are passed on in the order received, t first and u second.
        return BinaryOperators.<T>minBy(comparator).apply(t, u);
    }
}
