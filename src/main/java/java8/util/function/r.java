package java8.util.function;

final class r<T> implements Function<T, T> {
    @SuppressWarnings("rawtypes")
    private static final r a = new r();

    @SuppressWarnings("unchecked")
    private r() {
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
