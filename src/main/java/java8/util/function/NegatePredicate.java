/*
 * Gives a Predicate on T whose answer comes from Predicates.negate applied to the wrapped
 * predicate. Instances come only from of(), since the constructor is private.
 */
package java8.util.function;

/**
 * Wraps one predicate; each test call forwards it to Predicates.negate.
 */
final class NegatePredicate<T> implements Predicate<T> {
    private final Predicate<T> predicate;

    private NegatePredicate(Predicate<T> predicate) {
        this.predicate = predicate;
    }

    public static <T> Predicate<T> of(Predicate<T> predicate) {
        return new NegatePredicate<>(predicate);
    }

    @Override
    public boolean test(T t) {
        return Predicates.negate(predicate).test(t);
    }
}
