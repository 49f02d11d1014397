/*
 * Gives an IntPredicate whose answer comes from IntPredicates.negate applied to the wrapped
 * predicate. The constructor is private, so instances come only from of().
 */
package java8.util.function;

/**
 * Wraps one predicate; each test forwards it and the int to IntPredicates.negate.
 */
final class NegateIntPredicate implements IntPredicate {
    private final IntPredicate predicate;

    private NegateIntPredicate(IntPredicate predicate) {
        this.predicate = predicate;
    }

    public static IntPredicate of(IntPredicate predicate) {
        return new NegateIntPredicate(predicate);
    }

    @Override
    public boolean test(int value) {
        // The negated predicate is rebuilt on every call, and no result is cached.
        return IntPredicates.negate(predicate).test(value);
    }
}
