package java8.util.function;

/**
 * Holds two predicates, fixed at construction, and forwards both to DoublePredicates.or
 * on each test.
 */
final class OrDoublePredicate implements DoublePredicate {
    private final DoublePredicate a, b;

    private OrDoublePredicate(DoublePredicate first, DoublePredicate second) {
        this.a = first;
        this.b = second;
    }

    public static DoublePredicate a(DoublePredicate first, DoublePredicate second) {
        return new OrDoublePredicate(first, second);
    }

    @Override
    public boolean test(double value) {
        return DoublePredicates.or(a, b).test(value);
    }
}
