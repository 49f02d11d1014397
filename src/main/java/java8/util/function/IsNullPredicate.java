/*
 * Gives a null test for arguments of any type T. Its whole answer is java8.util.Objects.isNull(t).
 * Callers reach the single object through instance(), which casts the raw INSTANCE unchecked.
 */
package java8.util.function;

import java8.util.Objects;

/**
 * One shared raw instance serves every T, since it holds no state and only checks Objects.isNull.
 */
final class IsNullPredicate<T> implements Predicate<T> {
    @SuppressWarnings("rawtypes")
    private static final IsNullPredicate INSTANCE = new IsNullPredicate();

    @SuppressWarnings("unchecked")
    private IsNullPredicate() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> instance() {
        return INSTANCE;
    }

    @Override
    public boolean test(T t) {
        return Objects.isNull(t);
    }
}
