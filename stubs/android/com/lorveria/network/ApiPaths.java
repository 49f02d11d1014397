// Stand-in for an internal of the LorveRia SDK that the first commit lacks: the addresses of the
// SDK's API. Its servers can't be had here: they point at this machine; the start and the tests point
// apiBaseUrl and devicesBaseUrl at the stand-in server (its CMP routes), as they do the app's URL fields.
package com.lorveria.network;

public final class ApiPaths {
    /** Unset values, which NetworkManagerHelper refuses. */
    public static final String defaultBaseUrl = "";
    public static final String defaultSecondaryBaseUrl = "";
    public static String baseUrl = "https://localhost/lorveria/";
    public static String secondaryBaseUrl = "https://localhost/lorveria-data/";
    public static String apiBaseUrl = baseUrl + "api/";
    public static String devicesBaseUrl = apiBaseUrl + "devices/";
    public static String errorsBaseUrl = apiBaseUrl;
    public static String ingestBaseUrl = secondaryBaseUrl + "ingest/";
    public static String areasFindUrl = apiBaseUrl + "2.0/areas/find";
    public static String localChannelUrl = secondaryBaseUrl + "localChannel.json";

    private ApiPaths() {
    }
}
