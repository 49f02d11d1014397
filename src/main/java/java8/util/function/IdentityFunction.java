package java8.util.function;

final class IdentityFunction<T> implements Function<T, T> {
    @SuppressWarnings("rawtypes")
    private static final IdentityFunction a = new IdentityFunction();

    @SuppressWarnings("unchecked")
    private IdentityFunction() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Function<T, T> a() {
        return a;
    }

    @Override
    public T apply(T t) {
        return Functions.<T>identity().apply(t);
    }
}
