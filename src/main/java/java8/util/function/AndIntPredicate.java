/*
 * Presents two int predicates as one IntPredicate, which can be created only through the static
 * of.
 */
package java8.util.function;

/**
 * Holds two predicates fixed at construction; test delegates to IntPredicates.and with
 * them.
 */
final class AndIntPredicate implements IntPredicate {
    private final IntPredicate first, second;

    private AndIntPredicate(IntPredicate first, IntPredicate second) {
        this.first = first;
        this.second = second;
    }

    public static IntPredicate of(IntPredicate first, IntPredicate second) {
        return new AndIntPredicate(first, second);
    }

    @Override
    public boolean test(int value) {
        // The combination is rebuilt on each call, and nothing is cached between tests.
        return IntPredicates.and(first, second).test(value);
    }
}
