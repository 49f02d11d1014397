package java8.util.function;

/**
 * Uses raw Function types; both functions and the argument go to Functions.access$30200.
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
        return Functions.access$30200(a, b, t);
    }
}
