package java8.util.function;

/**
 * Holds two predicates; test hands them and the argument to Predicates.or.
 */
final class OrPredicate<T> implements Predicate<T> {
    private final Predicate<T> a, b;

    private OrPredicate(Predicate<T> first, Predicate<T> second) {
        this.a = first;
        this.b = second;
    }

    public static <T> Predicate<T> a(Predicate<T> first, Predicate<T> second){
        return new OrPredicate<>(first, second);
    }

    @Override
    public boolean test(T t) {
        return Predicates.or(a, b).test(t);
    }
}
