package java8.util.function;

/**
 * Both predicates and the argument go to Predicates.and; nothing is evaluated here.
 */
final class g0<T> implements Predicate<T> {
    private final Predicate<T> a, b;

    private g0(Predicate<T> first, Predicate<T> second) {
        this.a = first;
        this.b = second;
    }

    public static <T> Predicate<T> a(Predicate<T> first, Predicate<T> second) {
        return new g0<>(first, second);
    }

    @Override
    public boolean test(T t) {
        return Predicates.and(a, b).test(t);
    }
}
