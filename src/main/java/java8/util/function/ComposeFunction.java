package java8.util.function;

/**
 * Uses raw Function types; both functions and the argument go to Functions.compose.
 */
final class ComposeFunction implements Function {
    private final Function a, b;

    private ComposeFunction(Function first, Function second) {
        this.a = first;
        this.b = second;
    }

    public static Function a(Function first, Function second) {
        return new ComposeFunction(first, second);
    }

    @Override
    public Object apply(Object t) {
        return Functions.compose(a, b).apply(t);
    }
}
