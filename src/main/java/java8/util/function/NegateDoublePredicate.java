package java8.util.function;

/**
 * Wraps one predicate; test forwards it with the value to DoublePredicates.negate.
 */
final class NegateDoublePredicate implements DoublePredicate {
    private final DoublePredicate a;

    private NegateDoublePredicate(DoublePredicate predicate) {
        this.a = predicate;
    }

    public static DoublePredicate a(DoublePredicate predicate) {
        return new NegateDoublePredicate(predicate);
    }

    @Override
    public boolean test(double value) {
        return DoublePredicates.negate(a).test(value);
    }
}
