package java8.util.function;

import java8.util.Objects;

/**
 * One shared raw instance serves every T, since it holds no state and only checks Objects.isNull.
 */
final class j0<T> implements Predicate<T> {
    @SuppressWarnings("rawtypes")
    private static final j0 a = new j0();

    @SuppressWarnings("unchecked")
    private j0() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> a() {
        return a;
    }

    @Override
    public boolean test(T t) {
        return Objects.isNull(t);
    }
}
