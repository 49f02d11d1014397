/*
 * Presents two int consumers as one IntConsumer, which can be created only through of.
 */
package java8.util.function;

/**
 * Both consumers, in argument order, go with each int to IntConsumers.andThen.
 */
final class AndThenIntConsumer implements IntConsumer {
    private final IntConsumer first, second;

    private AndThenIntConsumer(IntConsumer first, IntConsumer second) {
        this.first = first;
        this.second = second;
    }

    public static IntConsumer of(IntConsumer first, IntConsumer second) {
        return new AndThenIntConsumer(first, second);
    }

    @Override
    public void accept(int value) {
        // IntConsumers.andThen is called again for every int, and no combined consumer is kept.
        IntConsumers.andThen(first, second).accept(value);
    }
}
