package java8.util.function;

/**
 * Uses raw Function types; apply forwards both functions and the argument to
 * Functions.andThen.
 */
final class AndThenFunction implements Function {
    private final Function a, b;

    private AndThenFunction(Function first, Function second) {
        this.a = first;
        this.b = second;
    }

    public static Function a(Function first, Function second) {
        return new AndThenFunction(first, second);
    }

    @Override
    public Object apply(Object t) {
        return Functions.andThen(a, b).apply(t);
    }
}
