package java8.util.function;

/**
 * Two predicates, kept in argument order, go to IntPredicates.or on every test.
 */
final class OrIntPredicate implements IntPredicate {
    private final IntPredicate a, b;

    private OrIntPredicate(IntPredicate first, IntPredicate second) {
        this.a = first;
        this.b = second;
    }

    public static IntPredicate a(IntPredicate first, IntPredicate second) {
        return new OrIntPredicate(first, second);
    }

    @Override
    public boolean test(int value) {
        return IntPredicates.or(a, b).test(value);
    }
}
