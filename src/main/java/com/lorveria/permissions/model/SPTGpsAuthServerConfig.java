/*
 * Holds thresholds and options for when to ask for location permission, read from a JSON object
 * and cached in shared preferences as JSON under one key. fromJson starts from the field defaults
 * and overrides only the keys that are present. A partial object therefore keeps zero thresholds,
 * the when-in-use-then-always mode and asking without consent for every missing key. After
 * parsing, the values are exposed only through getters.
 */
package com.lorveria.permissions.model;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorveria.helper.SharedPrefHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SPTGpsAuthServerConfig {

	private int askMinDays = 0;
	private int askMinLaunches = 0;
	private int retryMinDays = 0;
	private int retryMinLaunches = 0;
	@NonNull
	private ServerAskType iosAskMode = ServerAskType.ServerAskTypeWhenInUseThenAlways; // used on iOS
	private int iosPromoteMinDays = 0; // used on iOS
	private int iosPromoteMinLaunches = 0; // used on iOS
	private boolean askIfNoConsent = true;

	/**
	 * Private, so instances come from fromJson or from whatever SharedPrefHelper.getObject
	 * rebuilds from stored JSON in load.
	 */
	private SPTGpsAuthServerConfig() {
	}

	public static SPTGpsAuthServerConfig fromJson(@NonNull JSONObject json) {
		try {
			final SPTGpsAuthServerConfig cfg = new SPTGpsAuthServerConfig();

			// A key that is present but cannot be converted to int makes getInt throw
			// JSONException. That discards the whole config and returns null rather than a partial
			// one.
			if (json.has("ask_min_days")) {
                cfg.askMinDays = json.getInt("ask_min_days");
            }
			if (json.has("ask_min_launches")) {
                cfg.askMinLaunches = json.getInt("ask_min_launches");
            }
			if (json.has("retry_min_days")) {
                cfg.retryMinDays = json.getInt("retry_min_days");
            }
			if (json.has("retry_min_launches")) {
                cfg.retryMinLaunches = json.getInt("retry_min_launches");
            }
			if (json.has("ios_ask_mode")) {
				cfg.iosAskMode = parseAskType(json.getString("ios_ask_mode"));
			}
			if (json.has("ios_promote_min_days")) {
                cfg.iosPromoteMinDays = json.getInt("ios_promote_min_days");
            }
			if (json.has("ios_promote_min_launches")) {
                cfg.iosPromoteMinLaunches = json.getInt("ios_promote_min_launches");
            }
			if (json.has("ask_if_no_consent")) {
                // optBoolean does not throw; a value it cannot read as a boolean falls back to
                // true, the same as the field default.
                cfg.askIfNoConsent = json.optBoolean("ask_if_no_consent", true);
            }

			return cfg;
		} catch (final JSONException e) {
			return null;
		}
	}

	public int getAskMinDays() {
		return askMinDays;
	}

	@Nullable
	public static SPTGpsAuthServerConfig load(@NonNull final Context context) {
		return SharedPrefHelper.getObject(context, "SPTGpsAuthServerConfig", SPTGpsAuthServerConfig.class);
	}

	@NonNull
	private static ServerAskType parseAskType(@NonNull String nativeVal) {
		// Only the two when-in-use strings select WhenInUseThenAlways. Any other value, e.g.
		// "always" or a misspelling, becomes ServerAskTypeAlways, so a present but unknown mode
		// replaces the default.
		return nativeVal.equals("when_in_use_only_for_device_after_ios11") || nativeVal.equals("when_in_use") ? ServerAskType.ServerAskTypeWhenInUseThenAlways : ServerAskType.ServerAskTypeAlways;
	}

	public boolean isAskIfNoConsent() {
		return askIfNoConsent;
	}

	public void save(@NonNull final Context context) {
		SharedPrefHelper.storeObjectAsJson(context, "SPTGpsAuthServerConfig", this);
	}

	public int getAskMinLaunches() {
		return askMinLaunches;
	}

	public int getIosPromoteMinDays() {
		return iosPromoteMinDays;
	}

	public int getIosPromoteMinLaunches() {
		return iosPromoteMinLaunches;
	}

	public int getRetryMinDays() {
		return retryMinDays;
	}

	public int getRetryMinLaunches() {
		return retryMinLaunches;
	}


	@NonNull
	public ServerAskType getIosAskMode() {
		return iosAskMode;
	}

	@Keep
	public enum ServerAskType {
		ServerAskTypeAlways, // default for unrecognized modes
		ServerAskTypeWhenInUseThenAlways;

		@Nullable
		public String stringRepresentation() {
			// Returns a fixed label for each constant, e.g. ServerAskTypeWhenInUseThenAlways gives
			// "whenInUseThenAlways".
			switch (this) {
				case ServerAskTypeAlways:
					return "alwaysImmediately";
				case ServerAskTypeWhenInUseThenAlways:
					return "whenInUseThenAlways";
				default:
					return "!valid ServerAskType";
			}
		}
	}

}
