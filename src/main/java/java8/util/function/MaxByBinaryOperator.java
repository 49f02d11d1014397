package java8.util.function;

import java.util.Comparator;

/**
 * Keeps only the comparator; apply hands it and both operands to BinaryOperators.maxBy.
 */
final class MaxByBinaryOperator<T> implements BinaryOperator<T> {
    private final Comparator<? super T> a;

    private MaxByBinaryOperator(Comparator<? super T> comparator) {
        this.a = comparator;
    }

    public static <T> BinaryOperator<T> a(Comparator<? super T> comparator) {
        return new MaxByBinaryOperator<>(comparator);
    }

    @Override
    public T apply(T t, T u) {
        return BinaryOperators.<T>maxBy(a).apply(t, u);
    }
}
