/*
 * Presents two object predicates as one Predicate, which can be created only through of.
 */
package java8.util.function;

/**
 * Both predicates and the argument go to Predicates.and; nothing is evaluated here.
 */
final class AndPredicate<T> implements Predicate<T> {
    private final Predicate<T> first, second;

    private AndPredicate(Predicate<T> first, Predicate<T> second) {
        this.first = first;
        this.second = second;
    }

    public static <T> Predicate<T> of(Predicate<T> first, Predicate<T> second) {
        return new AndPredicate<>(first, second);
    }

    @Override
    public boolean test(T t) {
        // Predicates.and is called again on every test, and nothing is kept between calls.
        return Predicates.and(first, second).test(t);
    }
}
