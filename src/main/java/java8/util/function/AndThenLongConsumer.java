/*
 * Presents two long consumers as one LongConsumer, which can be created only through of.
 */
package java8.util.function;

/**
 * Both consumers, in argument order, go with each long to LongConsumers.andThen.
 */
final class AndThenLongConsumer implements LongConsumer {
    private final LongConsumer first, second;

    private AndThenLongConsumer(LongConsumer first, LongConsumer second) {
        this.first = first;
        this.second = second;
    }

    public static LongConsumer of(LongConsumer first, LongConsumer second) {
        return new AndThenLongConsumer(first, second);
    }

    @Override
    public void accept(long value) {
        // LongConsumers.andThen is called again for each long, and no combined consumer is stored.
        LongConsumers.andThen(first, second).accept(value);
    }
}
