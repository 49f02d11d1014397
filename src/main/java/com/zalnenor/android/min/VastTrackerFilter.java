/*
 * Reducer that checks every VAST tracker of an AdPlacementData against the whitelist and blacklist
 * in the tag config. apply copies each state's tracker list and drops trackers that fail the
 * check, after passing them to the source listener. Survivors are replaced by a SessionKey built
 * from name, url and data. The result is a new AdPlacementData built by an Editor, and the input
 * is left untouched.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Filter used to whitelist/blacklist tracking urls based on a server side whitelist/blacklist configuration
 */
public class VastTrackerFilter implements Reducer<Tags$GetNativeTagResponse, AdPlacementData, AdPlacementData> {

	@NonNull
	public final Listener<Tracker> source;

	public VastTrackerFilter(@NonNull final Listener<Tracker> source) {
		this.source = source;
	}

	@Override
	public AdPlacementData apply(final Tags$GetNativeTagResponse request, final AdPlacementData data) {

		// Check given whitelist/blacklist, returns the tracker if it passes the filter, otherwise null

		final List<String> vastTrackerWhitelist = request.getTag().getConfig().getVastTrackerWhitelistList();
		final List<String> vastTrackerBlacklist = request.getTag().getConfig().getVastTrackerBlacklistList();

		final KeyExtractor<Tracker, Tracker> trackerExtractor = trackers -> checkTracker(vastTrackerWhitelist, vastTrackerBlacklist, trackers);

		// Blacklist/Whitelist all trackers

		final Map<VastEvent, Collection<Tracker>> currentVerificationsByState = new HashMap<>();

		for (final Map.Entry<VastEvent, Collection<Tracker>> entry : data.getVerificationsByState().entrySet()) {

			// The list is copied before editing, so the input's collections keep all their
			// trackers.
			final ArrayList<Tracker> trackers = new ArrayList<>(entry.getValue());

			currentVerificationsByState.put(entry.getKey(), trackers);

			ListIterator<Tracker> iterator = trackers.listIterator();

			while (iterator.hasNext()) {

				final Tracker tracker = trackerExtractor.extract(iterator.next());

				// A null result marks a failed tracker. Removing it through the iterator keeps the
				// iteration valid.
				if (tracker == null) {

					iterator.remove();

				} else {

					iterator.set(new SessionKey(tracker.getName(), tracker.getUrl(), tracker.getData()));
				}
			}
		}

		final AdPlacementDataImpl.Editor editor = new AdPlacementDataImpl.Editor(data);
		editor.verificationsByState = currentVerificationsByState;
		return editor.build();
	}

	private Tracker checkTracker(
		final List<String> vastTrackerWhitelist,
		final List<String> vastTrackerBlacklist,
		final Tracker tracker) {

		// A tracker passes only when containsAny accepts its url against the whitelist and
		// containsNone accepts it against the blacklist; the blacklist is not checked once the
		// whitelist fails.
		final boolean valid = UrlMatcher.containsAny(
			tracker.getUrl(), vastTrackerWhitelist) &&
			UrlMatcher.containsNone(tracker.getUrl(), vastTrackerBlacklist
		);

		if (!valid) {

			// A rejected tracker is reported once for each state list it appears in.
			source.accept(tracker);
		}

		return valid ? tracker : null;
	}
}
