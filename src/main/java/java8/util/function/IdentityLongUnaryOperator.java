/*
 * Gives a LongUnaryOperator that computes nothing itself: each applyAsLong call asks
 * LongUnaryOperators.identity() for an operator and returns its result for the value.
 */
package java8.util.function;

/**
 * Holds no state, so every call to instance() returns one shared instance.
 */
final class IdentityLongUnaryOperator implements LongUnaryOperator {
    private static final IdentityLongUnaryOperator INSTANCE = new IdentityLongUnaryOperator();

    private IdentityLongUnaryOperator() {
    }

    public static LongUnaryOperator instance() {
        return INSTANCE;
    }

    @Override
    public long applyAsLong(long value) {
        return LongUnaryOperators.identity().applyAsLong(value);
    }
}
