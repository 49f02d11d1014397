/*
 * Presents two double consumers as one DoubleConsumer, which can be created only through of.
 */
package java8.util.function;

/**
 * Both consumers, in argument order, go with each value to DoubleConsumers.andThen.
 */
final class AndThenDoubleConsumer implements DoubleConsumer {
    private final DoubleConsumer first, second;

    private AndThenDoubleConsumer(DoubleConsumer first, DoubleConsumer second) {
        this.first = first;
        this.second = second;
    }

    public static DoubleConsumer of(DoubleConsumer first, DoubleConsumer second) {
        return new AndThenDoubleConsumer(first, second);
    }

    @Override
    public void accept(double value) {
        // DoubleConsumers.andThen is called again for each value, and nothing is stored between
        // calls.
        DoubleConsumers.andThen(first, second).accept(value);
    }
}
