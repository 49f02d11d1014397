package java8.util.function;

/**
 * Uses raw Function types; both functions and the argument go to Functions.compose.
 */
final class p implements Function {
    private final Function a, b;

    private p(Function first, Function second) {
        this.a = first;
        this.b = second;
    }

    public static Function a(Function first, Function second) {
        return new p(first, second);
    }

    @Override
    public Object apply(Object t) {
        return Functions.compose(a, b).apply(t);
    }
}
