/*
 * Gives a DoublePredicate that joins two predicates given to of(). Each test passes them, in the
 * order of() received them, with the value to DoublePredicates.or.
 */
package java8.util.function;

/**
 * Holds two predicates, fixed at construction, and forwards both to DoublePredicates.or
 * on each test.
 */
final class OrDoublePredicate implements DoublePredicate {
    private final DoublePredicate first, second;

    private OrDoublePredicate(DoublePredicate first, DoublePredicate second) {
        this.first = first;
        this.second = second;
    }

    public static DoublePredicate of(DoublePredicate first, DoublePredicate second) {
        return new OrDoublePredicate(first, second);
    }

    @Override
    public boolean test(double value) {
        // The joined predicate is built again on every call and is not kept between values.
        return DoublePredicates.or(first, second).test(value);
    }
}
