/*
 * Presents two raw Functions as one, so argument and result types go unchecked and the result is
 * typed Object.
 */
package java8.util.function;

/**
 * Uses raw Function types; apply forwards both functions and the argument to
 * Functions.andThen.
 */
final class AndThenFunction implements Function {
    private final Function first, second;

    private AndThenFunction(Function first, Function second) {
        this.first = first;
        this.second = second;
    }

    public static Function of(Function first, Function second) {
        return new AndThenFunction(first, second);
    }

    @Override
    public Object apply(Object t) {
        // Functions.andThen is called again on every apply.
        return Functions.andThen(first, second).apply(t);
    }
}
