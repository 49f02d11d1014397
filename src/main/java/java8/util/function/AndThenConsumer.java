/*
 * Presents two consumers of T as one Consumer, which can be created only through of.
 */
package java8.util.function;

/**
 * Fields first and second keep the argument order, and Consumers.andThen receives them that way.
 */
final class AndThenConsumer<T> implements Consumer<T> {
    private final Consumer<T> first, second;

    private AndThenConsumer(Consumer<T> first, Consumer<T> second) {
        this.first = first;
        this.second = second;
    }

    public static <T> Consumer<T> of(Consumer<T> first, Consumer<T> second) {
        return new AndThenConsumer<>(first, second);
    }

    @Override
    public void accept(T t) {
        // Consumers.andThen is called on every accept, and no combined consumer is stored.
        Consumers.andThen(first, second).accept(t);
    }
}
