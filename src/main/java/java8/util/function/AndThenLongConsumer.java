package java8.util.function;

/**
 * Both consumers, in argument order, go with each long to LongConsumers.andThen.
 */
final class AndThenLongConsumer implements LongConsumer {
    private final LongConsumer a, c;

    private AndThenLongConsumer(LongConsumer first, LongConsumer second) {
        this.a = first;
        this.c = second;
    }

    public static LongConsumer a(LongConsumer first, LongConsumer second) {
        return new AndThenLongConsumer(first, second);
    }

    @Override
    public void accept(long value) {
        LongConsumers.andThen(a, c).accept(value);
    }
}
