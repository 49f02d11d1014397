/*
 * Presents two double predicates as one DoublePredicate object, which can be created only through
 * of.
 */
package java8.util.function;

/**
 * Both predicates stay fixed after construction; every test passes them to
 * DoublePredicates.and.
 */
final class AndDoublePredicate implements DoublePredicate {
    private final DoublePredicate first, second;

    private AndDoublePredicate(DoublePredicate first, DoublePredicate second) {
        this.first = first;
        this.second = second;
    }

    public static DoublePredicate of(DoublePredicate first, DoublePredicate second) {
        return new AndDoublePredicate(first, second);
    }

    @Override
    public boolean test(double value) {
        // No combined predicate is kept, so DoublePredicates.and is called again on every test.
        return DoublePredicates.and(first, second).test(value);
    }
}
