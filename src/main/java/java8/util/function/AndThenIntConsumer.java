package java8.util.function;

/**
 * Both consumers, in argument order, go with each int to IntConsumers.andThen.
 */
final class AndThenIntConsumer implements IntConsumer {
    private final IntConsumer a, c;

    private AndThenIntConsumer(IntConsumer first, IntConsumer second) {
        this.a = first;
        this.c = second;
    }

    public static IntConsumer a(IntConsumer first, IntConsumer second) {
        return new AndThenIntConsumer(first, second);
    }

    @Override
    public void accept(int value) {
        IntConsumers.andThen(a, c).accept(value);
    }
}
