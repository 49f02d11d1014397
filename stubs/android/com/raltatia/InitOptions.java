// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: SDK start options.
package com.raltatia;

public final class InitOptions {
    public static final InitOptions defaults = new InitOptions();
}
