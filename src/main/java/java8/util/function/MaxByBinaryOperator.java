/*
 * Gives a BinaryOperator that picks between two operands using a comparator given to of(). The
 * comparator is its only state, and apply builds BinaryOperators.maxBy with it again on every
 * call.
 */
package java8.util.function;

import java.util.Comparator;

/**
 * Keeps only the comparator; apply hands it and both operands to BinaryOperators.maxBy.
 */
final class MaxByBinaryOperator<T> implements BinaryOperator<T> {
    private final Comparator<? super T> comparator;

    private MaxByBinaryOperator(Comparator<? super T> comparator) {
        this.comparator = comparator;
    }

    public static <T> BinaryOperator<T> of(Comparator<? super T> comparator) {
        return new MaxByBinaryOperator<>(comparator);
    }

    @Override
    public T apply(T t, T u) {
        // The operands are passed on in the order received, t first and u second.
        return BinaryOperators.<T>maxBy(comparator).apply(t, u);
    }
}
