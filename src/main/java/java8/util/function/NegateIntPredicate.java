package java8.util.function;

/**
 * Wraps one predicate; each test forwards it and the int to IntPredicates.negate.
 */
final class NegateIntPredicate implements IntPredicate {
    private final IntPredicate a;

    private NegateIntPredicate(IntPredicate predicate) {
        this.a = predicate;
    }

    public static IntPredicate a(IntPredicate predicate) {
        return new NegateIntPredicate(predicate);
    }

    @Override
    public boolean test(int value) {
        return IntPredicates.negate(a).test(value);
    }
}
