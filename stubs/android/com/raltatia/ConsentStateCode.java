// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: turns a
// consent state code into its stored form.
package com.raltatia;

public final class ConsentStateCode {
    private ConsentStateCode() {
    }

    public static String of(int code) {
        return String.valueOf(code);
    }
}
