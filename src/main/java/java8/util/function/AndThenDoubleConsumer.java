package java8.util.function;

/**
 * Both consumers, in argument order, go with each value to DoubleConsumers.andThen.
 */
final class AndThenDoubleConsumer implements DoubleConsumer {
    private final DoubleConsumer a, c;

    private AndThenDoubleConsumer(DoubleConsumer first, DoubleConsumer second) {
        this.a = first;
        this.c = second;
    }

    public static DoubleConsumer a(DoubleConsumer first, DoubleConsumer second) {
        return new AndThenDoubleConsumer(first, second);
    }

    @Override
    public void accept(double value) {
        DoubleConsumers.andThen(a, c).accept(value);
    }
}
