/*
 * Holds app-wide constants: activity request and result codes, string keys for consent, data and
 * preference storage, font family names, service URL format strings and encoded keys. Every member
 * is static, and most are final. APP_KEY and the four URL fields are plain static fields so that
 * they can be reassigned at runtime. Class initialization replaces APP_KEY with the result of
 * Helper.decrypt. setDebug swaps all four URL fields to debug endpoints, so code that reads the
 * URLs sees whichever set was assigned last.
 */
package com.veltania.gasnow.entities;

import com.veltania.adnow.utilities.Helper;

public final class Consts {

    public static final int    SEARCH_DISTANCE        = 50000;
    public static final int    SOUND_COUNT            = 7;

    public static final String HUQ_API_KEY            = "YOUR_HUQ_API_KEY";

    public static final String FONT_BEBAS_NEUE        = "Bebas Neue";
    public static final String FONT_THIRSTY_SCRIPT    = "Thirsty Script";

    public static final String AUTHORITY              = "com.veltania.gasnow.fileprovider";

    // Activity request codes.
    public static final int WELCOME_REQUEST_CODE        = 100;
    /**
     * All request codes here are distinct. Each one that has a matching result code below is
     * paired as request plus one, for example REPORT 200 to 201 and SETTINGS 5000 to 5001. PHOTO,
     * OPEN_FILE and APP_SETTINGS have no result code.
     */
    public static final int REPORT_REQUEST_CODE         = 200;
    public static final int STATION_EDIT_REQUEST_CODE   = 300;
    public static final int PHOTO_REQUEST_CODE          = 400;
    public static final int FAGS_REQUEST_CODE           = 10000;
    public static final int VEHICLES_REQUEST_CODE       = 1000;
    public static final int PRICE_ALERT_REQUEST_CODE    = 2000;
    public static final int FEEDBACK_REQUEST_CODE       = 20000;
    public static final int OPEN_FILE_REQUEST_CODE      = 30000;
    public static final int ABOUT_REQUEST_CODE          = 40000;
    public static final int OTHER_APPS_REQUEST_CODE     = 4000;
    public static final int PAID_OPTIONS_REQUEST_CODE   = 3000;
    public static final int SETTINGS_REQUEST_CODE       = 5000;
    public static final int APP_SETTINGS_REQUEST_CODE   = 6000;

    // Activity result codes.
    public static final int WELCOME_RESULT_CODE         = 101;
    /**
     * No result code equals any request code, so the two sets never collide.
     */
    public static final int REPORT_RESULT_CODE          = 201;
    public static final int STATION_EDIT_RESULT_CODE    = 301;
    public static final int FAGS_RESULT_CODE            = 10001;
    public static final int VEHICLES_RESULT_CODE        = 1001;
    public static final int PRICE_ALERT_RESULT_CODE     = 2001;
    public static final int FEEDBACK_RESULT_CODE        = 20001;
    public static final int ABOUT_RESULT_CODE           = 40001;
    public static final int OTHER_APPS_RESULT_CODE      = 4001;
    public static final int PAID_OPTIONS_RESULT_CODE    = 3001;
    public static final int SETTINGS_RESULT_CODE        = 5001;

    // Consent and configuration keys.
    public static final String CONSENT_CONFIGURATION_KEY = "consentConfiguration";
    public static final String CONSENT_QUERY_DATE_KEY    = "consentQueryDate";
    public static final String CONFIGURATION_INFO_KEY    = "configurationInfo";

    // Data keys.
    public static final String FAVORITES_KEY          = "favorites";
    public static final String FAVORITE_STATIONS_KEY  = "favoriteStations";
    public static final String TANK_LITERS_KEY        = "tankLiters";
    public static final String VEHICLES_KEY           = "vehicles";
    public static final String VEHICLE_KEY            = "vehicle";
    public static final String ALERT_RADIUS_KEY       = "alertRadius";
    public static final String ITINERARY_RADIUS_KEY   = "itineraryRadius";
    public static final String SEARCH_RADIUS_KEY      = "searchRadius";
    public static final String LIST_INDEX_KEY         = "listIndex";
    public static final String GAS_TYPE_KEY           = "gasType";
    public static final String NOTIFICATION_KEY       = "notification";

    // Preference keys.
    public static final String IS_SOUND_ON_KEY                        = "isSoundOn";
    public static final String IS_VIBRATE_ON_KEY                      = "isVibrateOn";
    public static final String IS_STANDBY_ON_KEY                      = "isStandbyOn";
    public static final String IS_DISABLE_STANDBY_ON_KEY              = "isDisableStandbyOn";
    public static final String IS_DEVICE_THEME_ON_KEY                 = "isDeviceThemeOn";
    public static final String IS_LANDSCAPE_MODE_ON_KEY               = "isLandscapeModeOn";
    public static final String AVOID_FERRIES_KEY                      = "avoidFerries";
    public static final String AVOID_TOLL_ROADS_KEY                   = "avoidTollRoads";
    public static final String AVOID_HIGHWAYS_KEY                     = "avoidHighways";
    public static final String IS_PRICE_LEVEL_ON_MAP_ON_KEY           = "isPriceLevelOnMapOn";
    public static final String IS_PRICE_ON_MAP_ON_KEY                 = "isPriceOnMapOn";
    public static final String IS_CHART_ON_KEY                        = "isChartOn";
    public static final String IS_HISTORY_ON_KEY                      = "isHistoryOn";
    public static final String IS_SWIPE_MODE_CLOSEST_KEY              = "isSwipeModeClosest";
    public static final String IS_KILOMETER_UNIT_KEY                  = "isKilometerUnit";
    public static final String ACKNOWLEDGEMENTS_KEY                   = "acknowledgements";
    /**
     * The Java names here start with SHOW, but the stored strings start with should, so anything
     * matching stored keys must use the string value, not the constant name.
     */
    public static final String SHOW_REQUEST_BACKGROUND_LOCATION_KEY   = "shouldRequestBackgroundLocation";
    public static final String SHOW_REQUEST_REMOVE_AD_KEY             = "shouldRequestRemoveAd";

    public static final double LATITUDE_ORIGIN = 48.8674;
    public static final double LONGITUDE_ORIGIN = 2.3521;
    public static final String TOJ_IDENTIFIER = "00000000-0000-0000-0000-000000000002";

    /**
     * This field is not final because the static block below overwrites it. Field initializers run
     * before that block, so the encoded literal is already in place when Helper.decrypt reads it.
     */
    public static String APP_KEY = "eXnRtDE1eLVepXa6IFukW6OsqQluVvCCJAPxJrKhgN4bAdA2Dtgy+9bhrmcGQisFHpiCdv7YVAOH+0HiqWg8HWUiwVMi43h8Z7yYC2qVFiBH2BMjJJ019VScfGF4bJZVleRuf1qNTTRg4KUcij3u8cuZfzTqzQxYv1Wi/H9QkpnJYP40+YQfhvEHZBGj+H+uO5f5O5c15dxYEAzY7iCqE4KxUoEp7V5q0yB/Cf9sD0MHW5HTCwaJdupdqxz4B97q+4rrk3d2iiyrI8xmDILEfemty762pGeK7xaLJz+INToL1Z2Sjv/UJW9NDwG8ezkuEGwdRt8eSq1jMQvusIy3HS4Js+IbNe1ueeKwgNkrTh4SPHMvlG1n2Sk5dAcwFeTDModUVHekFIUoNkFYMLM3H64+ITty7Uw2HsGnnHZgk2vzVRzRc4xazIMzDAyDcuh0ZMFERjuIVxboRTAp/kDN05bDki3Ufop0GzWsh2CO2/u0V+uqdMVZMdQKU2FDHos7R3+TXXqLQU7XcDvgKsQueb==";
    /**
     * Unlike APP_KEY, this class never passes this value through Helper.decrypt, so readers get
     * the stored string unchanged.
     */
    public static final String OPEN_SIGNAL_KEY = "/w+UU/joOASUiFchEvLeNrrCxyqUIuhUEK8pHZenpdAnycxF32blwQHz/e+WbwS+KeUNfQVXdC0RekvCBRIVpVYqQOnrEdMwssVWcIAEt7jRTPvem8LM6dgD6lSPxE9Ef/nBKSI9gy5+f8epD+Gv0wPn7cuMuGRstJuO7t5pzZEuerKGmk5plWC3w9kSuwTkilx/s5Ze7sY3uPjmHu+D7IFBOX10/lLOUPAGdYnU+TLjjhakAd8JLuYi8pbIZpLwH5VmrNJvr5XW7uxlyjyt3hXV7BC5gIJa9fXU/0yHbKeDJyaF03IKSInnRGOyuxzcHLK+bTcxLbdgKBfwXwDNDd4tTAS4jToTL1OOferkGC096RxLjYFxNoGQu+QP8/d43Bve1j1xjMcOpSEVM+L6C2ZMEKP9PXXqlDWZ+KLhQHcEK9udbcmu3lEQ9zIrfUKZor8kRQZUBSLftjGL0BmrNVON7YJE0zKkkzD4mdLsmTuU3LEzvxQJbw5oytJnebhZteea8f4TyizVyciwiWF1lxvYbimRdK2OZkKUJFmRW1X1Uz3yJRPwLyIoIu+HgYU5GrYnyfN/SyH/ypIaywYURJVz24NkpOi4Cu2CoA813Do=";

    /**
     * This is a positional format string: %1$s fills the path segment after GasNow and %2$s fills
     * the p query parameter. setDebug may reassign it.
     */
    public static String GAS_NOW_API_URL = "https://api.sample.example/GasNow/%1$s?p=%2$s";
    /**
     * The %1$d specifier needs an integer argument and %2$s fills the l parameter. The t and p
     * parameters are fixed in the string.
     */
    public static String RESOURCE_API_URL = "https://api.sample.example/Resource.ashx?t=2&p=1&a=%1$d&l=%2$s";

    /**
     * The array holds two host variants of the same path. setDebug replaces it with a single debug
     * entry, so callers must not assume it has two elements.
     */
    public static String[] GAS_NOW_API_URLS = {
            "https://www.api.sample.example/GasNow/%1$s?p=%2$s",
            "https://api.sample.example/GasNow/%1$s?p=%2$s"
    };
    public static String[] RESOURCE_API_URLS = {
            "https://www.api.sample.example/Resource.ashx?t=2&p=1&a=%1$d&l=%2$s",
            "https://api.sample.example/Resource.ashx?t=2&p=1&a=%1$d&l=%2$s"
    };

    static {
        // This runs once, at class initialization. After it runs, APP_KEY holds the decrypted
        // value and no longer holds the encoded text.
        APP_KEY = Helper.decrypt(APP_KEY);
    }

    /**
     * The single URLs are reassigned first, and the one-element arrays are then built from them,
     * so each array matches its single URL; reversing the order would put the release URLs into
     * the arrays. Values that callers read before this call are not updated. Calling it again
     * gives the same result.
     */
    public static void setDebug() {
        GAS_NOW_API_URL = "https://www.api.sample.example:4443/WebService/GasNow/%1$s?p=%2$s";
        RESOURCE_API_URL = "http://www.api.sample.example:4443/WebService/Resource.ashx?t=2&p=1&a=%1$d&l=%2$s";

        GAS_NOW_API_URLS = new String[] {
                GAS_NOW_API_URL
        };
        RESOURCE_API_URLS = new String[] {
                RESOURCE_API_URL
        };
    }
}
