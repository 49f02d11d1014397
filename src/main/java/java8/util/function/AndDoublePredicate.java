package java8.util.function;

/**
 * Both predicates stay fixed after construction; every test passes them to
 * DoublePredicates.and.
 */
final class AndDoublePredicate implements DoublePredicate {
    private final DoublePredicate a, b;

    private AndDoublePredicate(DoublePredicate first, DoublePredicate second) {
        this.a = first;
        this.b = second;
    }

    public static DoublePredicate a(DoublePredicate first, DoublePredicate second) {
        return new AndDoublePredicate(first, second);
    }

    @Override
    public boolean test(double value) {
        return DoublePredicates.and(a, b).test(value);
    }
}
