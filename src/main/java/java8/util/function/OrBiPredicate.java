package java8.util.function;

/**
 * Holds two predicates and hands both, in order, with each argument pair to
 * BiPredicates.or.
 */
final class OrBiPredicate<T, U> implements BiPredicate<T, U> {
    private final BiPredicate<T, U> a, b;

    private OrBiPredicate(BiPredicate<T, U> first, BiPredicate<T, U> second) {
        this.a = first;
        this.b = second;
    }

    public static <T, U> BiPredicate<T, U> a(BiPredicate<T, U> first, BiPredicate<T, U> second) {
        return new OrBiPredicate<>(first, second);
    }

    @Override
    public boolean test(T t, U u) {
        return BiPredicates.or(a, b).test(t, u);
    }
}
