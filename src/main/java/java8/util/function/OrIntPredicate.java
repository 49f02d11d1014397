/*
 * Gives an IntPredicate that joins two predicates given to of(). Each test builds
 * IntPredicates.or(first, second) again and returns its answer for the int.
 */
package java8.util.function;

/**
 * Two predicates, kept in argument order, go to IntPredicates.or on every test.
 */
final class OrIntPredicate implements IntPredicate {
    private final IntPredicate first, second;

    private OrIntPredicate(IntPredicate first, IntPredicate second) {
        // Neither predicate is checked here. Both are stored as given.
        this.first = first;
        this.second = second;
    }

    public static IntPredicate of(IntPredicate first, IntPredicate second) {
        return new OrIntPredicate(first, second);
    }

    @Override
    public boolean test(int value) {
        return IntPredicates.or(first, second).test(value);
    }
}
