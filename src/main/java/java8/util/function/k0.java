package java8.util.function;

/**
 * The target stays typed as Object and goes with each argument to Predicates.isEqual.
 */
final class k0<T> implements Predicate<T> {
    private final Object a;

    private k0(Object target) {
        this.a = target;
    }

    public static <T> Predicate<T> a(Object target) {
        return new k0<>(target);
    }

    @Override
    public boolean test(T t) {
        return Predicates.<T>isEqual(a).test(t);
    }
}
