package java8.util.function;

/**
 * Wraps one predicate; each test call forwards it to Predicates.negate.
 */
final class NegatePredicate<T> implements Predicate<T> {
    private final Predicate<T> a;

    private NegatePredicate(Predicate<T> predicate) {
        this.a = predicate;
    }

    public static <T> Predicate<T> a(Predicate<T> predicate) {
        return new NegatePredicate<>(predicate);
    }

    @Override
    public boolean test(T t) {
        return Predicates.negate(a).test(t);
    }
}
