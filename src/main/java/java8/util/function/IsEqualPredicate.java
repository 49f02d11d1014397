/*
 * Gives a Predicate that compares arguments with one target fixed by of(). Each test builds
 * Predicates.isEqual(target) again and returns its answer for t.
 */
package java8.util.function;

/**
 * The target stays typed as Object and goes with each argument to Predicates.isEqual.
 */
final class IsEqualPredicate<T> implements Predicate<T> {
    private final Object target;

    private IsEqualPredicate(Object target) {
        this.target = target;
    }

    /**
     * The target can be of any type, unrelated to T, because it is taken and stored as Object.
     */
    public static <T> Predicate<T> of(Object target) {
        return new IsEqualPredicate<>(target);
    }

    @Override
    public boolean test(T t) {
        return Predicates.<T>isEqual(target).test(t);
    }
}
