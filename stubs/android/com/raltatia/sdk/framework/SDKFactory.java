// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: hands out the
// first commit's SDKStandard, the one AnalyticsSDK implementation.
package com.raltatia.sdk.framework;

public final class SDKFactory {
    private static AnalyticsSDK sdk;

    private SDKFactory() {
    }

    public static synchronized AnalyticsSDK getTheSDK() {
        if (sdk == null) sdk = new SDKStandard();
        return sdk;
    }
}
