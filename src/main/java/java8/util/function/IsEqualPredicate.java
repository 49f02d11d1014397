package java8.util.function;

/**
 * The target stays typed as Object and goes with each argument to Predicates.isEqual.
 */
final class IsEqualPredicate<T> implements Predicate<T> {
    private final Object a;

    private IsEqualPredicate(Object target) {
        this.a = target;
    }

    public static <T> Predicate<T> a(Object target) {
        return new IsEqualPredicate<>(target);
    }

    @Override
    public boolean test(T t) {
        return Predicates.<T>isEqual(a).test(t);
    }
}
