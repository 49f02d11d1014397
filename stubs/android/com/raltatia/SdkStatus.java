// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: the SDK's run flags.
package com.raltatia;

public final class SdkStatus {
    public static volatile boolean started;
    public static volatile boolean collecting;
    public static volatile boolean stateReceiverRegistered;
}
