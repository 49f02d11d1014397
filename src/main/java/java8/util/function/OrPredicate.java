/*
 * Gives a Predicate on T that joins two predicates given to of(). Each test builds
 * Predicates.or(first, second) again and returns its answer for t.
 */
package java8.util.function;

/**
 * Holds two predicates; test hands them and the argument to Predicates.or.
 */
final class OrPredicate<T> implements Predicate<T> {
    private final Predicate<T> first, second;

    private OrPredicate(Predicate<T> first, Predicate<T> second) {
        // Neither predicate is checked here. Both are stored as given.
        this.first = first;
        this.second = second;
    }

    public static <T> Predicate<T> of(Predicate<T> first, Predicate<T> second){
        return new OrPredicate<>(first, second);
    }

    @Override
    public boolean test(T t) {
        return Predicates.or(first, second).test(t);
    }
}
