/*
 * Turns the screen changes, events and user properties of one activity into single text events
 * sent to the shared AnalyticsManager instance. Every public method goes through log, which joins
 * a title-cased name and an optional parameter. toCode turns any enum constant into its
 * title-cased words. The only state is the current screen, which setScreen compares against, so
 * setting the same screen again sends nothing.
 */
package com.veltania.gasnow.utilities;

import android.app.Activity;

import com.veltania.adnow.AnalyticsManager;

import java.util.Locale;

/**
 * The screen-level analytics of one activity. Screens, events and user properties are recorded
 * as adnow session events (AnalyticsManager.logEvent), whose value is the title-cased constant
 * name, followed by ": " and the parameter when there is one, e.g. "Push Pin Map: Total".
 */
public class Analytics {

    public enum Screen {
        ABOUT, CHART, CREDITS, DEFAULT, FAQ, FAQS, FEEDBACK, FILTERS, ITINERARY_OPTIONS, LIST_CHEAPEST,
        LIST_CLOSEST, LIST_FAVORITES, MAP, MENU, NOTE_HISTORY, OTHER_APPS, PAID_OPTIONS,
        PRICE_ALERT, REPORT, REPORT_DETAILS, SETTINGS, STATION, VEHICLE, VEHICLES, WELCOME, WELCOME_FUEL_TYPE,
        WELCOME_TANK_CAPACITY, WELCOME_VEHICLE_NAME, WELCOME_VEHICLE_TYPE
    }

    public enum Event {
        ADD_FAVORITE, ADD_FILTER_BRAND, ADD_FILTER_PAYMENT, ADD_FILTER_SERVICE, ADD_PAYMENT,
        ADD_SERVICE, ADD_STATION, ADD_VEHICLE, ALIAS, APP, AVOID_FERRIES, AVOID_HIGHWAYS,
        AVOID_TOLL_ROADS, COMPASS_MODE, CONFIRM, EDIT_VEHICLE, FAQ, MENU_EDIT_VEHICLE, MESSAGE,
        NAVIGATE_LIST, NAVIGATE_MAP, PUSH_PIN_DETAILS, PUSH_PIN_LIST, PUSH_PIN_MAP, RATE_LATER,
        RATE_NOW, REFRESH_MAP, REMOVE_FAVORITE, REMOVE_FILTER_BRAND, REMOVE_FILTER_PAYMENT,
        REMOVE_FILTER_SERVICE, REMOVE_PAYMENT, REMOVE_SERVICE, SEARCH, SELECT_ITINERARY,
        SELECT_POSITION, SET_ITINERARY, SKIP_WELCOME, SWIPE
    }

    public enum Property { CONSENT, LOCATION }

    public enum Value { ON, OFF, REPORT, FUEL_PRICES, OPENING_HOURS, PAYMENTS, SERVICES, INFORMATION }

    /**
     * The last screen set, possibly null. getScreen reads it and setScreen compares against it.
     */
    private Screen screen;

    /** The activity is the one whose screens are recorded; the first screen is recorded at once. */
    public Analytics(Activity activity, Screen screen) {
        setScreen(screen);
    }

    public Screen getScreen() { return screen; }

    /** Records a screen view when the screen changes. */
    public void setScreen(Screen screen) {
        // A null screen or the screen already current logs nothing. For example, calling
        // setScreen(MAP) twice logs "Screen: Map" only once.
        if (screen != null && screen != this.screen) {
            log("Screen", toCode(screen));
        }
        // The screen is stored even when it is null, so the next non-null screen is recorded
        // again, even if it equals the screen from before the null.
        this.screen = screen;
    }

    /**
     * Sends only the title-cased name. For example, REFRESH_MAP logs "Refresh Map".
     */
    public void logEvent(Event event) { log(toCode(event), null); }

    public void logEvent(Event event, String parameter) { log(toCode(event), parameter); }

    /**
     * Both parts go through toCode, so logEvent(PUSH_PIN_DETAILS, OPENING_HOURS) logs "Push Pin
     * Details: Opening Hours".
     */
    public void logEvent(Event event, Value value) { log(toCode(event), toCode(value)); }

    /** adnow keeps no user properties apart from events, so a property is recorded as one. */
    public void userProperty(Property property, Value value) { log(toCode(property), toCode(value)); }

    private static void log(String name, String parameter) {
        // A null or empty parameter leaves only the name, with no trailing ": ".
        AnalyticsManager.getInstance().logEvent(
                parameter == null || parameter.isEmpty() ? name : name + ": " + parameter);
    }

    /** MULTI_WORD becomes "Multi Word". */
    static String toCode(Enum<?> value) {
        StringBuilder code = new StringBuilder();
        // Locale.ROOT makes the lowercasing independent of the device language, so a constant
        // always gives the same text.
        for (String word : value.name().toLowerCase(Locale.ROOT).split("_")) {
            if (code.length() > 0) code.append(' ');
            // Every word is non-empty because no constant here has a leading, trailing or doubled
            // underscore. For example, LIST_CHEAPEST splits into "list" and "cheapest" and becomes
            // "List Cheapest".
            code.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return code.toString();
    }
}
