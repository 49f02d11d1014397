package java8.util.function;

/**
 * Fields a and c keep the argument order, and Consumers.andThen receives them that way.
 */
final class AndThenConsumer<T> implements Consumer<T> {
    private final Consumer<T> a, c;

    private AndThenConsumer(Consumer<T> first, Consumer<T> second) {
        this.a = first;
        this.c = second;
    }

    public static <T> Consumer<T> a(Consumer<T> first, Consumer<T> second) {
        return new AndThenConsumer<>(first, second);
    }

    @Override
    public void accept(T t) {
        Consumers.andThen(a, c).accept(t);
    }
}
