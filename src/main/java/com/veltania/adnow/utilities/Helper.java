/*
 * Gathers the static helpers the rest of the library calls for device facts, dates and JSON. The
 * device and file helpers read the single context stored by setContext, so setContext must run
 * before getCacheDir, getFilesDir, getMobileOperator, getScreenResolution, getConnectionType or
 * getVersionAndCode, because they dereference it. JSON reading walks a jackson JsonParser token by
 * token. The string entry points open a parser on its first token, and each typed reader consumes
 * one value. getObject hands the parser to an entity's fromJson, which can call back into the
 * readers for its members. JSON writing builds org.json objects, and toJsonValue converts
 * entities, enums, dates, collections and maps recursively.
 */
package com.veltania.adnow.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.core.content.pm.PackageInfoCompat;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.veltania.adnow.entities.EntityFromJson;
import com.veltania.adnow.entities.EntityToJson;
import com.veltania.adnow.entities.EnumValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers of the ad library: JSON reading (jackson, the parser standing on the value) and
 * writing (org.json), dates and elapsed times, device facts, and the application context, which
 * CoreHelper.setContext hands in through setContext.
 * <p>
 * Wire forms: dates are epoch milliseconds, locations "lat,lng" with 6 decimals, UUIDs their
 * text, EnumValues their number.
 */
public final class Helper {

    /**
     * Test used by filter: true keeps the item.
     */
    public interface Predicate<T> {
        boolean test(T item);
    }

    /** .NET ticks (100 ns since 0001-01-01) at the Unix epoch. */
    private static final long TICKS_AT_EPOCH = 621355968000000000L;
    private static final long MS_PER_SECOND = 1000L;
    private static final long MS_PER_MINUTE = 60 * MS_PER_SECOND;
    private static final long MS_PER_HOUR = 60 * MS_PER_MINUTE;
    private static final long MS_PER_DAY = 24 * MS_PER_HOUR;

    /**
     * One factory serves every parse call; a jackson JsonFactory can be shared and creates a fresh
     * parser each time.
     */
    private static final JsonFactory JSON_FACTORY = new JsonFactory();
    /**
     * The single context the device and file helpers read; it is null until setContext runs, and
     * until then those helpers throw NullPointerException.
     */
    private static Context context;

    private Helper() {
    }

    // <editor-fold desc="context and device">
    public static void setContext(Context value) {
        // The application context is kept instead of the one handed in, so the static field never
        // holds an Activity alive; a null value clears the field.
        Context application = value == null ? null : value.getApplicationContext();
        // When getApplicationContext gives null, the context handed in is stored as it is.
        context = application != null ? application : value;
    }

    public static Context getContext() {
        return context;
    }

    public static File getCacheDir() {
        return context.getCacheDir();
    }

    public static File getFilesDir() {
        return context.getFilesDir();
    }

    public static String getLanguage() {
        // The default locale's language code, such as "en".
        return Locale.getDefault().getLanguage();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getMobileOperator() {
        // Null when the telephony service is absent.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? null : manager.getNetworkOperatorName();
    }

    public static String getScreenResolution() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels in the current orientation, so the two numbers swap when the device turns, e.g.
        // "1080x2400".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * 0 no connection, 1 Wi-Fi, 2 mobile, 3 any other network.
     */
    @SuppressWarnings("deprecation")
    public static int getConnectionType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that exists but is not connected yet also gives 0.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            default:
                // Ethernet, VPN, Bluetooth and any other type all count as 3.
                return 3;
        }
    }

    /**
     * "versionName.versionCode" of the app, e.g. "4.4.36.1900"; comparable with compareVersion.
     */
    public static String getVersionAndCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A missing version name counts as "0", giving e.g. "0.12".
            String name = info.versionName != null ? info.versionName : "0";
            // The long version code joins the name after a dot, so compareVersion sees it as one
            // more part.
            return name + "." + PackageInfoCompat.getLongVersionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * Compares dotted versions part by part as numbers (missing parts count as 0, a part's
     * leading digits are its number): negative when a is older than b. A null b asks for
     * nothing, so any a passes it.
     */
    public static int compareVersion(String a, String b) {
        // Null gives no parts; split drops trailing empty strings, so "1.2." has two parts.
        String[] partsA = a == null ? new String[0] : a.trim().split("\\.");
        String[] partsB = b == null ? new String[0] : b.trim().split("\\.");
        // Runs to the length of the longer list; e.g. "4.4.36" against "4.4.36.1900" compares 0
        // with 1900 in the fourth step and returns a negative number.
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int result = Long.compare(versionPart(partsA, i), versionPart(partsB, i));
            if (result != 0) {
                return result;
            }
        }
        // All parts are equal, with missing ones as 0: "1.2" and "1.2.0" compare as 0.
        return 0;
    }

    private static long versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String part = parts[index].trim();
        int end = 0;
        // At most 18 digits are read, so the number always fits in a long and parseLong cannot
        // overflow; "12rc3" reads as 12.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // A part without leading digits, such as "beta" or an empty one, counts as 0.
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    public static void launchApp(Context context, String appId) {
        // Null when the package is not installed or has no launcher activity; the store page opens
        // instead.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appId);
        if (intent == null) {
            launchAppLink(context, appId);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Opens the store page of the package, in the store app or else in a browser.
     */
    public static void launchAppLink(Context context, String packageName) {
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK; an Activity gets no extra flag.
        int flags = context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK;
        try {
            // The market scheme is served only when a store app handles it; otherwise
            // ActivityNotFoundException leads to the web page.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)).addFlags(flags));
        } catch (ActivityNotFoundException e) {
            // If no browser handles the link either, this second ActivityNotFoundException reaches
            // the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).addFlags(flags));
        }
    }
    // </editor-fold>

    // <editor-fold desc="values">

    /** Hidden strings stay as they are: no cipher here. */
    public static String encrypt(String value) {
        return value;
    }

    /** Hidden strings stay as they are: no cipher here. */
    public static String decrypt(String value) {
        return value;
    }

    /** Hidden strings stay as they are: no cipher here. */
    public static byte[] encryptBytes(byte[] value) {
        return value;
    }

    public static Charset Charset_UTF8() {
        return StandardCharsets.UTF_8;
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal; a null and a non-null value never are.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The 16 bytes of the UUID, most significant first; 16 zero bytes for null.
     */
    public static byte[] toByteArray(UUID uuid) {
        // ByteBuffer is big-endian by default, which gives the byte order; allocate fills the
        // buffer with zeros.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        if (uuid != null) {
            buffer.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        }
        return buffer.array();
    }

    public static <T> List<T> filter(Collection<T> items, Predicate<T> predicate) {
        // A new list in the collection's iteration order; the input is left as it is.
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /** Metres between the two locations. */
    public static float getDistance(Location a, Location b) {
        return a.distanceTo(b);
    }
    // </editor-fold>

    // <editor-fold desc="dates">

    /** Milliseconds since the epoch. */
    public static long toTimestamp(Date date) {
        return date.getTime();
    }

    /** .NET ticks: 100 ns units since 0001-01-01 UTC. */
    public static long toTicks(Date date) {
        // A millisecond is 1,000,000 ns, which is 10,000 ticks; the epoch itself gives
        // TICKS_AT_EPOCH, and one millisecond later gives 10,000 more.
        return date.getTime() * 10000L + TICKS_AT_EPOCH;
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonths(Date date, int months) {
        // Calendar clamps the day: the 31st plus one month lands on the 30th, or on the last day
        // of February.
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        // Calendar uses the default time zone, so adding a day keeps the wall-clock time even
        // across a daylight-saving change.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    // Elapsed times count whole units from 'from' to 'to' (milliseconds since the epoch or
    // dates): negative when 'to' is earlier. Months and years follow the calendar.

    public static long getElapsedYears(long from, long to) {
        // Integer division truncates toward zero, so 23 months give 1 year and -23 months give -1.
        return getElapsedMonths(from, to) / 12;
    }

    public static long getElapsedMonths(long from, long to) {
        // Swapping and negating gives the same size of count in both directions.
        if (to < from) {
            return -getElapsedMonths(to, from);
        }
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(from);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(to);
        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
        // Start moves forward by the raw month difference. From the 15th at 10:00 to the 14th of
        // the next month at 09:00, months is 1, but start then falls on the 15th at 10:00, which
        // is after to, so the result is 0.
        start.add(Calendar.MONTH, months);
        // The last month counts only once its day and time have come round.
        return start.getTimeInMillis() > to ? months - 1 : months;
    }

    public static long getElapsedDays(long from, long to) {
        // These are fixed 24-hour days on raw milliseconds, not calendar days, so a
        // daylight-saving change can shift the count; truncation makes 36 hours give 1 and -36
        // hours give -1.
        return (to - from) / MS_PER_DAY;
    }

    public static long getElapsedHours(long from, long to) {
        // Same truncation: 119 minutes give 1 hour.
        return (to - from) / MS_PER_HOUR;
    }

    public static long getElapsedMinutes(long from, long to) {
        return (to - from) / MS_PER_MINUTE;
    }

    public static long getElapsedSeconds(long from, long to) {
        return (to - from) / MS_PER_SECOND;
    }

    public static long getElapsedDays(Date from, Date to) {
        return getElapsedDays(from.getTime(), to.getTime());
    }

    public static long getElapsedHours(Date from, Date to) {
        return getElapsedHours(from.getTime(), to.getTime());
    }

    public static long getElapsedMinutes(Date from, Date to) {
        return getElapsedMinutes(from.getTime(), to.getTime());
    }
    // </editor-fold>

    // <editor-fold desc="JSON reading">
    // Each reader starts on the value's token and leaves the parser on its last token. A JSON
    // null, or an object or array where a single value is expected, reads as no value.

    private static boolean isNoValue(JsonParser parser) throws IOException {
        // Null means the parser has no current token, either before the first nextToken or after
        // the input has ended.
        JsonToken token = parser.currentToken();
        if (token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY) {
            // Moves to the matching END token, so the caller's next nextToken lands after the
            // whole structure.
            parser.skipChildren();
            return true;
        }
        return token == null || token == JsonToken.VALUE_NULL;
    }

    /** True on the given start token; any other value is skipped. */
    private static boolean isStart(JsonParser parser, JsonToken start) throws IOException {
        if (parser.currentToken() == start) {
            return true;
        }
        // On a scalar, skipChildren does nothing and the parser stays on that token; on the other
        // structure type it jumps to that structure's end.
        parser.skipChildren();
        return false;
    }

    /** Skips the current value with all it contains. */
    public static void parseIgnoreRecursive(JsonParser parser) throws IOException {
        parser.skipChildren();
    }

    public static String getString(JsonParser parser) throws IOException {
        // getText gives the text of any scalar, so the number 12 reads as "12" and true reads as
        // "true".
        return isNoValue(parser) ? null : parser.getText();
    }

    public static int getInt(JsonParser parser) throws IOException {
        // getValueAsInt also converts numeric text, so "42" reads as 42; text that is not a number
        // gives 0, and a fraction is truncated.
        return isNoValue(parser) ? 0 : parser.getValueAsInt();
    }

    public static long getLong(JsonParser parser) throws IOException {
        return isNoValue(parser) ? 0 : parser.getValueAsLong();
    }

    public static double getDouble(JsonParser parser) throws IOException {
        return isNoValue(parser) ? 0 : parser.getValueAsDouble();
    }

    public static boolean getBoolean(JsonParser parser) throws IOException {
        // Besides true and false, getValueAsBoolean reads the text "true" and any non-zero integer
        // as true; everything else is false.
        return !isNoValue(parser) && parser.getValueAsBoolean();
    }

    public static UUID getUUID(JsonParser parser) throws IOException {
        String text = getString(parser);
        // Empty text counts as no value; malformed text makes UUID.fromString throw
        // IllegalArgumentException, which is not an IOException.
        return isNullOrEmpty(text) ? null : UUID.fromString(text);
    }

    /**
     * Epoch milliseconds, as a number or as text; other text is read as ISO
     * "yyyy-MM-ddTHH:mm:ss" in UTC (anything after the seconds is ignored).
     */
    public static Date getDate(JsonParser parser) throws IOException {
        if (isNoValue(parser)) {
            return null;
        }
        // An integer token is read directly as epoch milliseconds.
        if (parser.currentToken() == JsonToken.VALUE_NUMBER_INT) {
            return new Date(parser.getLongValue());
        }
        String text = parser.getText().trim();
        try {
            // Numeric text is read as epoch milliseconds too.
            return new Date(Long.parseLong(text));
        } catch (NumberFormatException e) {
            // A new format is made on every call, since SimpleDateFormat keeps mutable parse state
            // and is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Parsing with a ParsePosition returns null instead of throwing when the text does not
            // match the pattern.
            return format.parse(text, new ParsePosition(0));
        }
    }

    /**
     * Reads "lat,lng" text; anything else gives null.
     */
    public static Location getLocation(JsonParser parser) throws IOException {
        String text = getString(parser);
        // Only exactly two comma-separated parts pass: "1,2,3" gives null, and so does a JSON
        // number, which reads as text with one part.
        String[] parts = text == null ? new String[0] : text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double latitude = Double.parseDouble(parts[0].trim());
            double longitude = Double.parseDouble(parts[1].trim());
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            return location;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Linear search that returns the first constant with that number, or null.
     */
    private static <T extends EnumValue<T>> T findEnum(T[] values, int value) {
        for (T item : values) {
            if (item.getValue() == value) {
                return item;
            }
        }
        return null;
    }

    /**
     * The constant of defaultValue's enum whose value is the number read; defaultValue when
     * there is none or no number.
     */
    public static <T extends EnumValue<T>> T getEnum(JsonParser parser, T defaultValue) throws IOException {
        // defaultValue is needed to reach the enum's constants, so it must not be null when a
        // number is present; with no value it is returned as given.
        T item = isNoValue(parser) ? null : findEnum(defaultValue.getValues(), parser.getValueAsInt());
        return item != null ? item : defaultValue;
    }

    /**
     * An array of numbers as constants of defaultValue's enum, numbers without a constant left
     * out; null when the value is no array.
     */
    public static <T extends EnumValue<T>> ArrayList<T> getEnumList(JsonParser parser, T defaultValue) throws IOException {
        if (!isStart(parser, JsonToken.START_ARRAY)) {
            return null;
        }
        ArrayList<T> list = new ArrayList<>();
        // Each element is read in place; objects, arrays and nulls inside the array count as no
        // value and are left out, as are numbers with no constant.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            T item = isNoValue(parser) ? null : findEnum(defaultValue.getValues(), parser.getValueAsInt());
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    public static String[] getStringArray(JsonParser parser) throws IOException {
        if (!isStart(parser, JsonToken.START_ARRAY)) {
            return null;
        }
        List<String> list = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            // A JSON null, a nested object or a nested array becomes a null entry, so element
            // positions are kept.
            list.add(getString(parser));
        }
        return list.toArray(new String[0]);
    }

    public static Integer[] getIntegerArray(JsonParser parser) throws IOException {
        if (!isStart(parser, JsonToken.START_ARRAY)) {
            return null;
        }
        List<Integer> list = new ArrayList<>();
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            // As in getStringArray, a JSON null or a nested structure becomes a null entry.
            list.add(isNoValue(parser) ? null : parser.getValueAsInt());
        }
        return list.toArray(new Integer[0]);
    }

    public static Set<String> getStringSet(JsonParser parser) throws IOException {
        String[] values = getStringArray(parser);
        // LinkedHashSet keeps first-seen order and drops duplicates: ["a","b","a"] gives {a, b}; a
        // JSON null element becomes a null member.
        return values == null ? null : new LinkedHashSet<>(Arrays.asList(values));
    }

    /**
     * An object read by a new instance of the class (it needs a no-argument constructor and
     * implements EntityFromJson); null when the value is no object.
     */
    public static <T> T getObject(JsonParser parser, Class<T> type) throws IOException {
        if (!isStart(parser, JsonToken.START_OBJECT)) {
            return null;
        }
        // The parser is still on START_OBJECT when the entity gets it; a type that does not
        // implement EntityFromJson fails the cast with ClassCastException.
        T item;
        try {
            // A missing or inaccessible no-argument constructor, or any other reflective failure,
            // is rethrown as IOException, so callers handle a single exception type.
            item = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create " + type.getName(), e);
        }
        ((EntityFromJson) item).fromJson(parser);
        return item;
    }

    /** An array of objects (see getObject); null when the value is no array. */
    public static <T> List<T> getList(JsonParser parser, Class<T> type) throws IOException {
        if (!isStart(parser, JsonToken.START_ARRAY)) {
            return null;
        }
        List<T> list = new ArrayList<>();
        // Elements that are not objects are skipped and left out, so [{}, 5, null] gives one item.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            T item = getObject(parser, type);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /** An object whose members are objects (see getObject); null when the value is no object. */
    public static <T> HashMap<String, T> getHashMap(JsonParser parser, Class<T> type) throws IOException {
        if (!isStart(parser, JsonToken.START_OBJECT)) {
            return null;
        }
        HashMap<String, T> map = new HashMap<>();
        // Each round starts on a FIELD_NAME: the name is taken first, then the parser moves on to
        // the value.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.currentName();
            parser.nextToken();
            T item = getObject(parser, type);
            // Members whose value is not an object are dropped; a repeated name keeps its last
            // object, and HashMap keeps no order.
            if (item != null) {
                map.put(name, item);
            }
        }
        return map;
    }

    private static JsonParser parse(String json) throws IOException {
        JsonParser parser = JSON_FACTORY.createParser(json);
        // Moves onto the first token, because every reader expects to start on the value's token;
        // without this step currentToken is null and the readers return null.
        parser.nextToken();
        return parser;
    }

    public static <T> T getObject(String json, Class<T> type) throws IOException {
        // Null and empty text return null without parsing.
        if (isNullOrEmpty(json)) {
            return null;
        }
        // try-with-resources closes the parser; malformed JSON surfaces as a jackson parse
        // exception, which is an IOException.
        try (JsonParser parser = parse(json)) {
            return getObject(parser, type);
        }
    }

    public static <T> List<T> getList(String json, Class<T> type) throws IOException {
        if (isNullOrEmpty(json)) {
            return null;
        }
        try (JsonParser parser = parse(json)) {
            return getList(parser, type);
        }
    }

    public static <T> HashMap<String, T> getHashMap(String json, Class<T> type) throws IOException {
        if (isNullOrEmpty(json)) {
            return null;
        }
        try (JsonParser parser = parse(json)) {
            return getHashMap(parser, type);
        }
    }
    // </editor-fold>

    // <editor-fold desc="JSON writing">
    // Null values are left out.

    public static void putString(JSONObject json, String key, String value) throws JSONException {
        if (value != null) {
            json.put(key, value);
        }
    }

    public static void putInt(JSONObject json, String key, int value) throws JSONException {
        // Primitive values are always written, 0 and false included.
        json.put(key, value);
    }

    public static void putLong(JSONObject json, String key, long value) throws JSONException {
        json.put(key, value);
    }

    public static void putDouble(JSONObject json, String key, double value) throws JSONException {
        // org.json rejects NaN and infinities with a JSONException.
        json.put(key, value);
    }

    public static void putBoolean(JSONObject json, String key, boolean value) throws JSONException {
        json.put(key, value);
    }

    public static void putDate(JSONObject json, String key, Date value) throws JSONException {
        if (value != null) {
            // Written as epoch milliseconds, the form getDate reads back.
            json.put(key, value.getTime());
        }
    }

    public static void putUUID(JSONObject json, String key, UUID value) throws JSONException {
        if (value != null) {
            json.put(key, value.toString());
        }
    }

    public static void putLocation(JSONObject json, String key, Location value) throws JSONException {
        if (value != null) {
            // Locale.US keeps the decimal point a dot, since a comma from another locale would be
            // mistaken for the separator by getLocation's split; e.g. 48.1234567, 11.5 gives
            // "48.123457,11.500000".
            json.put(key, String.format(Locale.US, "%.6f,%.6f", value.getLatitude(), value.getLongitude()));
        }
    }

    public static void putEnum(JSONObject json, String key, EnumValue<?> value) throws JSONException {
        if (value != null) {
            json.put(key, value.getValue());
        }
    }

    public static void putEnumList(JSONObject json, String key, Collection<? extends EnumValue<?>> values) throws JSONException {
        if (values != null) {
            // Each constant becomes its number, and a null item becomes JSON null.
            json.put(key, toJsonValue(values));
        }
    }

    /** The set as a bit mask: bit n stands for the constant of ordinal n. */
    public static void putEnumSet(JSONObject json, String key, Collection<? extends Enum<?>> values) throws JSONException {
        if (values != null) {
            int bits = 0;
            for (Enum<?> value : values) {
                // E.g. ordinals 0 and 2 give 5; distinct bits need ordinals below 32, because an
                // int shift uses only the low five bits of the count.
                bits |= 1 << value.ordinal();
            }
            json.put(key, bits);
        }
    }

    public static void putObject(JSONObject json, String key, EntityToJson value) throws JSONException {
        if (value != null) {
            json.put(key, value.toJsonObject());
        }
    }

    public static void putList(JSONObject json, String key, Collection<? extends EntityToJson> values) throws JSONException {
        if (values != null) {
            json.put(key, toJsonValue(values));
        }
    }

    public static void putHashMap(JSONObject json, String key, Map<String, ? extends EntityToJson> values) throws JSONException {
        if (values != null) {
            json.put(key, toJsonValue(values));
        }
    }

    public static void putMap(JSONObject json, String key, Map<String, String> values) throws JSONException {
        if (values != null) {
            json.put(key, toJsonValue(values));
        }
    }

    public static void putStringArray(JSONObject json, String key, String[] values) throws JSONException {
        if (values != null) {
            // A null item becomes JSON null.
            json.put(key, toJsonValue(Arrays.asList(values)));
        }
    }

    public static void putStringSet(JSONObject json, String key, Set<String> values) throws JSONException {
        if (values != null) {
            json.put(key, toJsonValue(values));
        }
    }

    /**
     * The JSON text of an entity, a collection (array) or a map (object) of entities or plain
     * values, or of a single plain value; null for null.
     */
    public static String getJsonString(Object value) throws JSONException {
        if (value == null) {
            return null;
        }
        Object json = toJsonValue(value);
        // toJsonValue returns strings without quotes, so quote adds quotes and escapes to make
        // valid JSON: a becomes "a", while a number such as 5 prints as it is.
        return json instanceof String ? JSONObject.quote((String) json) : json.toString();
    }

    /**
     * The order of checks matters: an entity or an EnumValue is converted before the Collection
     * and Map tests, so an entity that is also a collection is written through toJsonObject.
     */
    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            // JSONObject.NULL rather than Java null, so null items stay in arrays and maps as JSON
            // null.
            return JSONObject.NULL;
        } else if (value instanceof EntityToJson) {
            return ((EntityToJson) value).toJsonObject();
        } else if (value instanceof EnumValue) {
            return ((EnumValue<?>) value).getValue();
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        } else if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become text through String.valueOf, so a null key becomes "null".
                object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return object;
        } else if (value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // Any other type is written as its toString, e.g. a UUID as its text, the same form
        // putUUID writes.
        return value.toString();
    }
    // </editor-fold>
}
