package com.veltania.core.entities;

/**
 * Addresses of the core API. Not final, so that a start or a test can point them at another
 * server.
 */
public final class CoreConsts {

    /**
     * %1$s takes the path (e.g. "PurchaseInfo" or "Autocomplete/"), %2$s the p value.
     */
    public static String CORE_API_URL = "https://api.sample.example/Core/%1$s?p=%2$s";

    /**
     * Tried in order. Every entry keeps the placeholders of CORE_API_URL; a failure on an entry
     * other than CORE_API_URL moves on to the next one.
     */
    public static String[] CORE_API_URLS = {
            "https://www.api.sample.example/Core/%1$s?p=%2$s",
            CORE_API_URL
    };
}
