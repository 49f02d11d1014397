/*
 * Gives a Function from T to T that computes nothing itself: instance() hands out one shared raw
 * object, and apply passes each argument to Functions.identity() typed to T.
 */
package java8.util.function;

final class IdentityFunction<T> implements Function<T, T> {
    @SuppressWarnings("rawtypes")
    private static final IdentityFunction INSTANCE = new IdentityFunction();

    @SuppressWarnings("unchecked")
    private IdentityFunction() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Function<T, T> instance() {
        return INSTANCE;
    }

    @Override
    public T apply(T t) {
        return Functions.<T>identity().apply(t);
    }
}
