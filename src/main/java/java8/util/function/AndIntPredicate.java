package java8.util.function;

/**
 * Holds two predicates fixed at construction; test delegates to IntPredicates.and with
 * them.
 */
final class AndIntPredicate implements IntPredicate {
    private final IntPredicate a, b;

    private AndIntPredicate(IntPredicate first, IntPredicate second) {
        this.a = first;
        this.b = second;
    }

    public static IntPredicate a(IntPredicate first, IntPredicate second) {
        return new AndIntPredicate(first, second);
    }

    @Override
    public boolean test(int value) {
        return IntPredicates.and(a, b).test(value);
    }
}
