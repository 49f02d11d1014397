/*
 * Answers location-permission questions on Android by combining runtime checks of fine, coarse and
 * background location with the device's API level, then folds the results into one LocationStatus.
 * The level-aware checks are built on the raw grant checks. getLocationStatus tests them in a
 * fixed order before falling back to the rationale and request-history helpers inherited from
 * PermissionUtils. Each grant check logs and returns false if the permission lookup throws.
 */
package com.lorveria.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.lorveria.helper.LogManager;
import com.lorveria.helper.PermissionUtils;

/**
 * Location permission helper
 */
public class LocationPermsHelper extends PermissionUtils {



	private static boolean isBackgroundLocationGranted(Context context) {
		try {

			// Background location is a separate permission only from Android 10 (Q); below that it
			// counts as granted, so this falls through to true.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}

			return true;
		}
		catch (Exception ex) {
			LogManager.error("LocationPermsHelper", "Error while determining whether or not background loc was granted: checkLocBackgroundPermission");
			return false;
		}
	}


	public static boolean isCoarseLocationGranted(Context context) {

		try {
			return ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
		catch (Exception ex) {
			LogManager.error("LocationPermsHelper", "Error while determining whether or not coarse loc was granted: checkLocCoarsePermission");

			return false;
		}

	}

	public static boolean isFineLocationGranted(Context context) {

		try {
			return ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
		catch (Exception ex) {
			LogManager.error("LocationPermsHelper", "Error while determining whether or not fine loc was granted: checkLocFinePermission");

			return false;
		}

	}


	public static boolean isAlwaysLocationGranted(Context context) {
		// Below Android 6 (M) permissions are granted at install time, so both level-aware checks
		// return true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Between M and P there is no background permission, so fine location alone means
			// "always".
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				return isFineLocationGranted(context);
			} else if (isFineLocationGranted(context) && isBackgroundLocationGranted(context)) {
				return true;
			}
	
			return false;
		}
	
		return true;
	}


	public static boolean hasAnyLocationGranted(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				return isFineLocationGranted(context);
			}
			else {
				// From Q on, either grant is enough; e.g. fine granted and background missing
				// returns true here, while isAlwaysLocationGranted returns false for the same
				// state.
				if (isFineLocationGranted(context) || isBackgroundLocationGranted(context)) {
					return true;
				}
				return false;
			}
		}
		return true;
	}


	public static LocPermissionManager.LocationStatus getLocationStatus(Context context) {

		// Order matters: "always" is tested first, then fine-without-background. The rationale and
		// request-history checks below are therefore reached only when fine location is not
		// granted on M or later.
		if (isAlwaysLocationGranted(context)) {
			return LocPermissionManager.LocationStatus.always;
		}

		if (needsBackgroundLocationRequest(context)) {
			return LocPermissionManager.LocationStatus.whenInUse;
		}

		// A true result from the inherited rationale check maps to denied. Otherwise the
		// request-history check separates alwaysDenied from notDetermined.
		boolean canAskPerm = shouldShowRationale(context, Manifest.permission.ACCESS_FINE_LOCATION);

		if (canAskPerm) {
			return LocPermissionManager.LocationStatus.denied;
		}
		else {
			boolean requested = shouldRequestPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

			if (requested) {

				return LocPermissionManager.LocationStatus.alwaysDenied;
			}

			// location permission have not been requested before (first time) or we don't know
			return LocPermissionManager.LocationStatus.notDetermined;
		}

	}

	static boolean isFineLocationAllowed(Context context)
	{
		// whether the fine loc permission was requested before
		boolean requestedBefore = wasRequestedBefore(
				context,
				Manifest.permission.ACCESS_FINE_LOCATION);

		return requestedBefore;
	}

	public static boolean needsBackgroundLocationRequest(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& isFineLocationGranted(context)
				&& !isBackgroundLocationGranted(context);
	}



}
