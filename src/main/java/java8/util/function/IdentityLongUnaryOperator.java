package java8.util.function;

/**
 * Holds no state, so every call to a() returns one shared instance.
 */
final class IdentityLongUnaryOperator implements LongUnaryOperator {
    private static final IdentityLongUnaryOperator a = new IdentityLongUnaryOperator();

    private IdentityLongUnaryOperator() {
    }

    public static LongUnaryOperator a() {
        return a;
    }

    @Override
    public long applyAsLong(long value) {
        return LongUnaryOperators.identity().applyAsLong(value);
    }
}
