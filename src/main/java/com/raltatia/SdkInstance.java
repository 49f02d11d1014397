/*
 * Process-wide singleton created lazily; getInstance is synchronized, so concurrent first calls
 * share one instance.
 */
package com.raltatia;

@Deprecated
public final class SdkInstance {

    public static SdkInstance instance;

    public static synchronized SdkInstance getInstance() {
        if (instance == null) {
            instance = new SdkInstance();
        }
        return instance;
    }

    public final void refresh() {
    }
}
