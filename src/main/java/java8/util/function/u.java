package java8.util.function;

/**
 * Wraps one predicate; each test forwards it and the int to IntPredicates.negate.
 */
final class u implements IntPredicate {
    private final IntPredicate a;

    private u(IntPredicate predicate) {
        this.a = predicate;
    }

    public static IntPredicate a(IntPredicate predicate) {
        return new u(predicate);
    }

    @Override
    public boolean test(int value) {
        return IntPredicates.negate(a).test(value);
    }
}
