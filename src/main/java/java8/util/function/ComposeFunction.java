/*
 * Presents two raw Functions as one composed Function, so types go unchecked and the result is
 * typed Object.
 */
package java8.util.function;

/**
 * Uses raw Function types; both functions and the argument go to Functions.compose.
 */
final class ComposeFunction implements Function {
    private final Function first, second;

    private ComposeFunction(Function first, Function second) {
        this.first = first;
        this.second = second;
    }

    public static Function of(Function first, Function second) {
        return new ComposeFunction(first, second);
    }

    @Override
    public Object apply(Object t) {
        // Functions.compose is called again on every apply.
        return Functions.compose(first, second).apply(t);
    }
}
