/*
 * Gives a UnaryOperator on T whose apply computes nothing itself: every call fetches
 * UnaryOperators.identity() typed to T and returns its result for t.
 */
package java8.util.function;

/**
 * Holds no state, so one raw instance is shared and cast to any T on return.
 */
final class IdentityUnaryOperator<T> implements UnaryOperator<T> {
    @SuppressWarnings("rawtypes")
    private static final IdentityUnaryOperator INSTANCE = new IdentityUnaryOperator();

    @SuppressWarnings("unchecked")
    private IdentityUnaryOperator() {
    }

    @SuppressWarnings("unchecked")
    public static <T> UnaryOperator<T> instance() {
        // The unchecked cast can be shared across element types because the object keeps no
        // T-typed field.
        return INSTANCE;
    }

    @Override
    public T apply(T t) {
        return UnaryOperators.<T>identity().apply(t);
    }
}
