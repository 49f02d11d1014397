package java8.util.function;

/**
 * Holds no state, so one raw instance is shared and cast to any T on return.
 */
final class l0<T> implements UnaryOperator<T> {
    @SuppressWarnings("rawtypes")
    private static final l0 a = new l0();

    @SuppressWarnings("unchecked")
    private l0() {
    }

    @SuppressWarnings("unchecked")
    public static <T> UnaryOperator<T> a() {
        return a;
    }

    @Override
    public T apply(T t) {
        return UnaryOperators.<T>identity().apply(t);
    }
}
