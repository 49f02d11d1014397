package java8.util.function;

/**
 * Holds no state, so every call to a() returns one shared instance.
 */
final class f0 implements LongUnaryOperator {
    private static final f0 a = new f0();

    private f0() {
    }

    public static LongUnaryOperator a() {
        return a;
    }

    @Override
    public long applyAsLong(long value) {
        return LongUnaryOperators.identity().applyAsLong(value);
    }
}
