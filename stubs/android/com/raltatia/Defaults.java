// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: fixed names.
package com.raltatia;

public final class Defaults {
    /** The SDK's fixed values. */
    public static final Constants constants = new Constants();

    /** Name part of the collection service of other builds of the SDK. */
    public static final String serviceClassName = "AnaSDKService";
}
