/*
 * Holds the saved state of location-permission prompting: which prompts were shown, the prompt
 * status, a launch counter and the last ask time. The whole object is stored as JSON under one
 * preferences key. Callers load it, change fields in memory and must call save for the changes to
 * persist.
 */
package com.lorveria.permissions.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorveria.helper.SharedPrefHelper;
import com.lorveria.permissions.LocPermissionManager;

public class GpsAuthState {
	private boolean askedForBackground;
	private boolean askedForForeground;
	private int launchCount;
	@Nullable
	private LocPermissionManager.LocationStatus status;
	/**
	 * Zero stands for "no ask time". setLastAskTime stores null as 0, so getLastAskTime returns 0
	 * rather than null.
	 */
	private long lastAskTimestamp = 0;

	public void setLastAskTime(@Nullable Long lastAskTs) {
		lastAskTimestamp = lastAskTs != null ? lastAskTs : 0;
	}

	@Nullable
	public Long getLastAskTime() {
		return lastAskTimestamp;
	}

	public void setAskedForForeground(boolean askedForForeground) {
		this.askedForForeground = askedForForeground;
	}

	public void setAskedForBackground(boolean askedForBackground) {
		this.askedForBackground = askedForBackground;
	}

	@Nullable
	public static GpsAuthState load(@NonNull final Context context) {
		return SharedPrefHelper.getObject(context, "SPTGpsAuthState", GpsAuthState.class);
	}

	@Nullable
	public LocPermissionManager.LocationStatus getStatus() {
		return status;
	}

	public void setStatus(@Nullable LocPermissionManager.LocationStatus status) {
		this.status = status;
	}

	public void save(@NonNull final Context context) {
		SharedPrefHelper.storeObjectAsJson(context, "SPTGpsAuthState", this);
	}

	public int getLaunchCount() {
		return launchCount;
	}

	/**
	 * Grows by one per call until resetLaunchCount sets it back to 0.
	 */
	public void incrementLaunchCount() {
		this.launchCount += 1;
	}

	public boolean isAskedForForeground() {
		return askedForForeground;
	}

	public boolean isAskedForBackground() {
		return askedForBackground;
	}

	public void resetLaunchCount() {
		this.launchCount = 0;
	}
}
