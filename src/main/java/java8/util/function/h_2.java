package java8.util.function;

/**
 * Fields a and c keep the argument order, and Consumers.andThen receives them that way.
 */
final class h_2<T> implements Consumer<T> {
    private final Consumer<T> a, c;

    private h_2(Consumer<T> first, Consumer<T> second) {
        this.a = first;
        this.c = second;
    }

    public static <T> Consumer<T> a(Consumer<T> first, Consumer<T> second) {
        return new h_2<>(first, second);
    }

    @Override
    public void accept(T t) {
        Consumers.andThen(a, c).accept(t);
    }
}
