/*
 * Reads display, window and view geometry. On Android R and later it uses the WindowMetrics API,
 * and on older releases it falls back to Display metrics. It also converts between pixels and
 * density-independent pixels, and builds views' on-screen rectangles from getLocationOnScreen plus
 * their current size. Several methods cast the Context to Activity, so callers must pass an
 * Activity there.
 */
package com.zendelia.visx.sdk.util.display;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.NonNull;

public final class DisplayUtil {

    public static Display getDisplay(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return activity.getDisplay();
        } else {
            return activity.getWindowManager().getDefaultDisplay();
        }
    }

    /**
     * Real metrics cover the whole physical display, including areas taken by system decorations,
     * unlike the getMetrics fallback used by the window size methods.
     */
    public static DisplayMetrics getRealDisplayMetrics(Activity activity) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = getDisplay(activity);
        display.getRealMetrics(outMetrics);
        return outMetrics;
    }

    /**
     * On R and later this returns the full window bounds height with system bars included;
     * getWindowWidth below subtracts the left and right system bar insets, but nothing is
     * subtracted here.
     */
    public static int getWindowHeight(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            return metrics.getBounds().height();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }
    }

    public static int getWindowWidth(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            WindowInsets windowInsets = metrics.getWindowInsets();
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            return metrics.getBounds().width() - insets.left - insets.right;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        }
    }

    /**
     * Rounds to the nearest integer: with density 2.75, 100 px gives 36.36 and returns 36, while
     * dpToPx turns 16 dp into exactly 44 px.
     */
    public static int pxToDp(int px, Context context){
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(px / density);
    }

    public static int dpToPx(int dp, Context context){
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * The context must be an Activity. The rectangle is taken from the root view above the content
     * frame, so it spans the whole window rather than only the content area.
     */
    public static Rect getContentRect(Context context) {
        Activity activity = (Activity) context;
        View view = activity.findViewById(android.R.id.content);
        return getViewScreenRect(view.getRootView());
    }

    public static float getDensity(Context context){
        float density = context.getResources().getDisplayMetrics().density;
        return density;
    }

    /**
     * Left and top come from the view's screen position, and right and bottom add its current
     * width and height, so a view not yet laid out gives an empty rectangle at its location.
     */
    public static Rect getViewScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        Rect screenRect = new Rect();
        screenRect.set(
                location[0],
                location[1],
                location[0] + view.getWidth(),
                location[1] + view.getHeight());
        return screenRect;
    }

    /**
     * Unlike getViewScreenRect, this clips to the visible part of the view; the boolean result of
     * getGlobalVisibleRect is not passed on.
     */
    public static Rect getGlobalVisibleRect(View view) {
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        return r;
    }

    /**
     * Returns the height of the gap between the app display size and the real display size, minus
     * the top cutout height, paired with the app width. For example, an app size of 1080x2160, a
     * real size of 1080x2340 and an 80 px notch give 1080x100. If the app height is not below the
     * real height, it returns 0x0.
     */
    public static Size getUsableScreenSize(Context context) {

         Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         Point dispSize = new Point();
         display.getSize(dispSize);
         Size size = new Size(dispSize.x, dispSize.y);

         Display disp = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         Point realDispSize = new Point();
         disp.getRealSize(realDispSize);
         Size realSize = new Size(realDispSize.x, realDispSize.y);

         int notchSize = 0;
         // From Q on, this casts the Context to Activity and reads the cutout from the decor
         // view's root window insets, which exist only once that view is attached to a window.
         if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
             DisplayCutout displayCutout = ((Activity)context).getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
             if (displayCutout != null) {
                 if (displayCutout.getBoundingRectTop() != null) {
                     notchSize = displayCutout.getBoundingRectTop().height();
                 }
             }
         }

         if (size.getHeight() < realSize.getHeight()) {
             return new Size(size.getWidth(), realSize.getHeight() - size.getHeight() - notchSize);
         } else {
             return new Size(0, 0);
         }
    }

    /**
     * A null view falls back to the whole-window rectangle, which requires an Activity context.
     */
    public static Rect getViewOrContentRect(Context context, View view) {
        if(view != null) {
            return getViewScreenRect(view);
        }
        else {
            return getContentRect(context);
        }

    }

}
