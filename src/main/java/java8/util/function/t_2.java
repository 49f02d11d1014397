package java8.util.function;

/**
 * Holds two predicates fixed at construction; test delegates to IntPredicates.and with
 * them.
 */
final class t_2 implements IntPredicate {
    private final IntPredicate a, b;

    private t_2(IntPredicate first, IntPredicate second) {
        this.a = first;
        this.b = second;
    }

    public static IntPredicate a(IntPredicate first, IntPredicate second) {
        return new t_2(first, second);
    }

    @Override
    public boolean test(int value) {
        return IntPredicates.and(a, b).test(value);
    }
}
