/*
 * Gives a DoublePredicate whose answer comes from DoublePredicates.negate applied to the wrapped
 * predicate. The constructor is private, so of() is the only way to build one.
 */
package java8.util.function;

/**
 * Wraps one predicate; test forwards it with the value to DoublePredicates.negate.
 */
final class NegateDoublePredicate implements DoublePredicate {
    private final DoublePredicate predicate;

    private NegateDoublePredicate(DoublePredicate predicate) {
        this.predicate = predicate;
    }

    public static DoublePredicate of(DoublePredicate predicate) {
        return new NegateDoublePredicate(predicate);
    }

    @Override
    public boolean test(double value) {
        // A negated predicate is built again on each call, and nothing is cached between values.
        return DoublePredicates.negate(predicate).test(value);
    }
}
