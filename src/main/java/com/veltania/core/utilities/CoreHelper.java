/*
 * Keeps the process-wide context, display metrics and a font cache in static fields, so every
 * helper here reads whatever setContext stored last; setContext has to run before any resource,
 * bitmap or font call, or those calls hit a null context. Lookups by name go through getIdentifier
 * against the app's package and return null or 0 when the name is missing. The location helpers
 * convert between platform Location and map LatLng. The marker helpers format distances and centre
 * text on a Canvas. Intents go through one startActivity that adds a new-task flag for
 * non-activity contexts and ignores a missing handler, and dates are read and written in UTC with
 * a US locale.
 */
package com.veltania.core.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.veltania.adnow.utilities.Helper;
import com.veltania.core.entities.ItemPushPin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.function.Predicate;

/**
 * Static helpers of the app: the current context and its resources, bitmaps and fonts, map
 * coordinates, drawing on marker bitmaps, intents, dates and small collection helpers.
 */
public class CoreHelper {
    /**
     * Log tag for an ActivityNotFoundException that startActivity catches.
     */
    private static final String TAG = CoreHelper.class.getSimpleName();
    /**
     * Given in density-independent pixels; setContext converts it to boundsPadding.
     */
    private static final float BOUNDS_PADDING_DP = 40f;

    /**
     * The last context set: the application first, then each created activity.
     */
    public static Context context;
    /**
     * Read from the last context passed to setContext, and null before the first call.
     */
    public static DisplayMetrics displayMetrics;
    /**
     * Padding in pixels around the bounds the map camera is fitted to.
     */
    public static int boundsPadding;

    /**
     * Keyed by the font name exactly as passed to getTypeface, so "Bebas Neue" and "bebas neue"
     * get separate entries. The cache is never cleared.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    public static Context getContext() {
        return context;
    }

    /**
     * Also hands the application context to adnow's Helper and takes the display metrics.
     */
    public static void setContext(Context context) {
        CoreHelper.context = context;
        // Helper always receives the application context, whichever context is passed here.
        Helper.setContext(context.getApplicationContext());
        displayMetrics = context.getResources().getDisplayMetrics();
        // Rounded to whole pixels: 40 dp at density 2.625 gives 105 px.
        boundsPadding = Math.round(BOUNDS_PADDING_DP * displayMetrics.density);
    }

    // Resources

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static String getString(int resId, Object... formatArgs) {
        return context.getString(resId, formatArgs);
    }

    /**
     * Null when there is no string of that name.
     */
    public static String getString(String name) {
        int id = getIdentifier(name, "string");
        return id != 0 ? context.getString(id) : null;
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(context, resId);
    }

    /**
     * 0 (transparent) when there is no colour of that name.
     */
    public static int getColor(String name) {
        int id = getIdentifier(name, "color");
        return id != 0 ? getColor(id) : 0;
    }

    public static int getColor(Resources resources, int resId) {
        // A null theme means theme attributes inside the colour are not resolved.
        return ResourcesCompat.getColor(resources, resId, null);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * Null when there is no drawable of that name.
     */
    public static Drawable getDrawable(String name) {
        int id = getDrawableIdentifier(name);
        return id != 0 ? getDrawable(id) : null;
    }

    public static float getDimension(int resId) {
        return context.getResources().getDimension(resId);
    }

    /**
     * 0 when there is no drawable of that name.
     */
    public static int getDrawableIdentifier(String name) {
        return getIdentifier(name, "drawable");
    }

    private static int getIdentifier(String name, String type) {
        // Searches the app's own package and returns 0 when nothing matches, which every caller
        // above treats as missing.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The drawable at its own size (in pixels of this display).
     */
    public static Bitmap getScaledBitmap(int resId) {
        Drawable drawable = getDrawable(resId);
        // Passing the intrinsic width makes toBitmap keep the drawable's natural size and
        // proportions.
        return toBitmap(drawable, drawable.getIntrinsicWidth());
    }

    /**
     * The named drawable scaled to width pixels, keeping its proportions; null when there is no
     * drawable of that name.
     */
    public static Bitmap getScaledBitmap(String name, int width) {
        Drawable drawable = getDrawable(name);
        return drawable != null ? toBitmap(drawable, width) : null;
    }

    /**
     * The height follows the aspect ratio and is never below 1: a 48x64 drawable asked at width 96
     * gives 96 * 64 / 48 = 128 px. A drawable with no intrinsic size, which reports -1, comes out
     * square.
     */
    private static Bitmap toBitmap(Drawable drawable, int width) {
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        if (width <= 0) {
            width = Math.max(intrinsicHeight, 1);
        }
        int height = intrinsicWidth > 0 && intrinsicHeight > 0
                ? Math.max(Math.round((float) width * intrinsicHeight / intrinsicWidth), 1)
                : width;
        // ARGB_8888 keeps the transparency around the drawable's shape.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bounds must be set before draw, or the drawable paints at whatever bounds it had
        // before.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A font of the app's resources by its name: "Bebas Neue" is res/font/bebas_neue. Null when
     * there is none.
     */
    public static Typeface getTypeface(String fontName) {
        Typeface typeface = typefaces.get(fontName);
        if (typeface == null) {
            // Locale.ROOT keeps the lowercasing independent of the device language, for example
            // the Turkish dotless i.
            int id = getIdentifier(fontName.toLowerCase(Locale.ROOT).replace(' ', '_'), "font");
            if (id != 0) {
                // A null result from getFont is stored as well; get cannot tell it from a miss, so
                // that font is looked up again on the next call.
                typeface = ResourcesCompat.getFont(context, id);
                typefaces.put(fontName, typeface);
            }
        }
        return typeface;
    }

    // Map and locations

    public static LatLng getLatLng(Location location) {
        return location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
    }

    public static Location getLocation(LatLng latLng) {
        if (latLng == null) {
            return null;
        }
        // The provider name is empty; the Location carries only coordinates, with no time,
        // accuracy or altitude.
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * The smallest bounds holding every pin's location.
     */
    public static LatLngBounds getBounds(List<? extends ItemPushPin> pushPins) {
        // The list needs at least one pin, because LatLngBounds.Builder throws on build when no
        // point was included.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (ItemPushPin pushPin : pushPins) {
            builder.include(getLatLng(pushPin.getLocation()));
        }
        return builder.build();
    }

    /**
     * Same latitude and longitude, or both null.
     */
    public static boolean equals(Location location1, Location location2) {
        if (location1 == null || location2 == null) {
            return location1 == location2;
        }
        // Compares the doubles exactly, with no tolerance. Other Location fields, such as time or
        // accuracy, are ignored.
        return location1.getLatitude() == location2.getLatitude()
                && location1.getLongitude() == location2.getLongitude();
    }

    public static boolean objectEquals(Object object1, Object object2) {
        return Objects.equals(object1, object2);
    }

    // Collections

    public static <T> boolean any(T[] items, Predicate<? super T> predicate) {
        // A null array counts as having no match, and the loop stops at the first item that
        // matches.
        if (items != null) {
            for (T item : items) {
                if (predicate.test(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static <T> boolean any(Iterable<T> items, Predicate<? super T> predicate) {
        if (items != null) {
            for (T item : items) {
                if (predicate.test(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The index of the first item that matches, or -1.
     */
    public static <T> int indexOf(List<T> items, Predicate<? super T> predicate) {
        // Unlike any, this needs a non-null list.
        for (int i = 0; i < items.size(); i++) {
            if (predicate.test(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The items of list1 then those of list2, in order, each once.
     */
    public static <T> List<T> union(List<? extends T> list1, List<? extends T> list2) {
        // LinkedHashSet keeps first-insertion order and drops later duplicates by equals: [a, b]
        // and [b, c] give [a, b, c].
        LinkedHashSet<T> union = new LinkedHashSet<>(list1);
        union.addAll(list2);
        return new ArrayList<>(union);
    }

    // Drawing on marker bitmaps

    /**
     * Draws the distance (in metres) as in the station lists: m or km, or ft or mi.
     */
    public static void drawDistance(int distance, boolean isKilometerUnit, Canvas canvas, Paint paint, float textSize) {
        String text;
        // Metric output: 850 gives "850 m", 12345 gives "12.3 km" and 150000 gives "150 km".
        // Locale.getDefault picks the decimal separator, so some devices show "12,3 km".
        if (isKilometerUnit) {
            if (distance >= 1000) {
                float n = distance / 1000f;
                text = String.format(Locale.getDefault(), n >= 100 ? "%.0f km" : "%.1f km", n);
            } else {
                text = String.format(Locale.getDefault(), "%d m", distance);
            }
        } else {
            // Divides by metres per mile: 3219 m is 2.0 mi. 800 m is 0.497 mi, below one mile, so
            // it prints as 0.497 * 5280, which is "2625 ft".
            float n = distance / 1609.344f;
            if (n >= 1) {
                text = String.format(Locale.getDefault(), n >= 100 ? "%.0f mi" : "%.1f mi", n);
            } else {
                text = String.format(Locale.getDefault(), "%.0f ft", n * 5280f);
            }
        }
        // An offset of 0 measures the pin head from the top of the canvas.
        drawText(text, canvas, paint, textSize, 0f);
    }

    /**
     * Draws the text centred in the head of the pin, which starts offset pixels below the top.
     */
    public static void drawText(String text, Canvas canvas, Paint paint, float textSize, float offset) {
        // Changes the caller's paint size and alignment, and they stay set after the call.
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // The head's centre is taken at 40% of the height below offset: with a height of 100 and
        // an offset of 20, centreY = 20 + 80 * 0.4 = 52. The baseline is then shifted by half of
        // descent + ascent (ascent is negative), so the middle of the glyphs lands on centreY.
        float centreY = offset + (canvas.getHeight() - offset) * 0.4f;
        canvas.drawText(text, canvas.getWidth() / 2f, centreY - (paint.descent() + paint.ascent()) / 2f, paint);
    }

    // Views and intents

    public static void setFullScreen(Activity activity, boolean isFullScreen) {
        if (activity == null) {
            // A null activity is ignored.
            return;
        }
        if (isFullScreen) {
            // FLAG_FULLSCREEN hides the status bar, and clearing it shows the bar again.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void setViewBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    public static void addOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Needs the same listener instance that was added; another instance removes nothing.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Opens navigation to the location in a maps application, walking or driving.
     */
    public static void navigate(Context context, Location location, boolean isWalking) {
        // Does nothing without a context or a location.
        if (context == null || location == null) {
            return;
        }
        // Locale.US keeps a dot as the decimal separator, because a comma would run into the comma
        // between latitude and longitude. %f writes six decimal places, and mode is w for walking
        // or d for driving.
        Uri uri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f&mode=%s",
                location.getLatitude(), location.getLongitude(), isWalking ? "w" : "d"));
        startActivity(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Opens the dialler with the number.
     */
    public static void callNumber(Activity activity, String number) {
        // ACTION_DIAL only fills in the dialler and does not place the call; fromParts encodes the
        // characters of the number.
        startActivity(activity, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // A non-activity context, such as the application, cannot start an activity without
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // When no app handles the intent, the failure is only logged, so the user sees
            // nothing.
            Log.v(TAG, ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "");
        }
    }

    // Dates: text in UTC, as the servers write it

    /**
     * Null for null or unreadable text.
     */
    public static Date dateFromString(String pattern, String text) {
        if (text == null) {
            return null;
        }
        try {
            // parse reads from the start of the text and ignores anything left after a match; only
            // a failure at the start gives null.
            return utcFormat(pattern).parse(text);
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
     * Null for a null date.
     */
    public static String stringFromDate(String pattern, Date date) {
        return date != null ? utcFormat(pattern).format(date) : null;
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        // A new formatter on each call means no SimpleDateFormat is shared between threads, since
        // the class is not thread-safe. Locale.US keeps month names and digits the same on every
        // device.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
