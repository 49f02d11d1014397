package java8.util.function;

/**
 * Wraps one predicate; test forwards it with the value to DoublePredicates.negate.
 */
final class k implements DoublePredicate {
    private final DoublePredicate a;

    private k(DoublePredicate predicate) {
        this.a = predicate;
    }

    public static DoublePredicate a(DoublePredicate predicate) {
        return new k(predicate);
    }

    @Override
    public boolean test(double value) {
        return DoublePredicates.negate(a).test(value);
    }
}
