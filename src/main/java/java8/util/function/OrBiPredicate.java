/*
 * Gives a BiPredicate that joins two predicates given to of(). Each test passes first, second and
 * the pair (t, u) to BiPredicates.or and returns its answer. Nothing is cached between calls.
 */
package java8.util.function;

/**
 * Holds two predicates and hands both, in order, with each argument pair to
 * BiPredicates.or.
 */
final class OrBiPredicate<T, U> implements BiPredicate<T, U> {
    private final BiPredicate<T, U> first, second;

    /**
     * Neither predicate is checked here. Both are stored exactly as given.
     */
    private OrBiPredicate(BiPredicate<T, U> first, BiPredicate<T, U> second) {
        this.first = first;
        this.second = second;
    }

    public static <T, U> BiPredicate<T, U> of(BiPredicate<T, U> first, BiPredicate<T, U> second) {
        return new OrBiPredicate<>(first, second);
    }

    @Override
    public boolean test(T t, U u) {
        return BiPredicates.or(first, second).test(t, u);
    }
}
