/*
 * Holds the ad service URL templates that requests are formatted from, as mutable static fields so
 * setDebug can redirect every request at once. Each single URL is also the last entry of its
 * matching list.
 */
package com.veltania.adnow.entities;

/**
 * Ad service addresses. Each *_URLS list is tried in order; a failure on an entry other than the
 * matching *_URL moves on to the next one, a failure on *_URL is reported. The fields are
 * rewritten by setDebug (and may be pointed elsewhere before the first request).
 */
public final class Consts {

    /** Session and feedback service: %s is the URL-encoded Base64 request header. */
    public static String AD_SERVICE_URL = "https://api.sample.example/AdNow/Service?p=%s";
    /** Ad files: %1$d kind (1), %2$s ad id, %3$s AdFormat name, %4$s language, %5$s country code. */
    public static String AD_RESOURCE_URL = "https://api.sample.example/Resource.ashx?t=%1$d&p=1&i=%2$s&f=%3$s&l=%4$s&c=%5$s";
    /** Named documents: %s is "name/<file name>/" or "name/<file name>/timestamp/<yyMMddHHmmss>". */
    public static String AD_RESOURCE_API_URL = "https://api.sample.example/AdNow/Resource/%s";

    /**
     * The list takes AD_SERVICE_URL's string when the class initializes. Assigning AD_SERVICE_URL
     * later does not change this array, so setDebug rebuilds the lists after assigning the URLs.
     */
    public static String[] AD_SERVICE_URLS = {
            "https://www.api.sample.example/AdNow/Service?p=%s",
            AD_SERVICE_URL
    };
    /**
     * Example: String.format with 1, an ad id, "BIG", "en" and "US" fills the query as
     * t=1&p=1&i=<id>&f=BIG&l=en&c=US.
     */
    public static String[] AD_RESOURCE_URLS = {
            "https://www.api.sample.example/Resource.ashx?t=%1$d&p=1&i=%2$s&f=%3$s&l=%4$s&c=%5$s",
            AD_RESOURCE_URL
    };
    public static String[] AD_RESOURCE_API_URLS = {
            "https://www.api.sample.example/AdNow/Resource/%s",
            AD_RESOURCE_API_URL
    };

    private Consts() {
    }

    /**
     * Replaces every URL with its debug form and each list with that single entry.
     */
    public static void setDebug() {
        AD_SERVICE_URL = "https://www.api.sample.example:4443/WebService/AdNow/Service?p=%s";
        AD_RESOURCE_URL = "https://www.api.sample.example:4443/WebService/Resource.ashx?t=%1$d&p=1&i=%2$s&f=%3$s&l=%4$s&c=%5$s";
        AD_RESOURCE_API_URL = "https://www.api.sample.example:4443/WebService/AdNow/Resource/%s";

        // New arrays replace the old ones, so a caller that already holds a list keeps its earlier
        // entries.
        AD_SERVICE_URLS = new String[] { AD_SERVICE_URL };
        AD_RESOURCE_URLS = new String[] { AD_RESOURCE_URL };
        AD_RESOURCE_API_URLS = new String[] { AD_RESOURCE_API_URL };
    }
}
