package java8.util.function;

/**
 * Both predicates stay fixed after construction; every test passes them to
 * DoublePredicates.and.
 */
final class j_2 implements DoublePredicate {
    private final DoublePredicate a, b;

    private j_2(DoublePredicate first, DoublePredicate second) {
        this.a = first;
        this.b = second;
    }

    public static DoublePredicate a(DoublePredicate first, DoublePredicate second) {
        return new j_2(first, second);
    }

    @Override
    public boolean test(double value) {
        return DoublePredicates.and(a, b).test(value);
    }
}
