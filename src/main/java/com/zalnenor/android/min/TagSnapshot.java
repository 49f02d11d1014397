/*
 * Mutable record of a loaded tag: its id, tracker entries, VAST event trackers and an optional
 * token. equals and hashCode cover all four fields. Filling the collections or setting the token
 * therefore changes both, so a snapshot should not change while it is kept in a hash-based
 * collection.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
	 * Snapshot of a loaded tag data state
	 */
	public class TagSnapshot {

		@NonNull
		public final String id;

		@NonNull
		public final Collection<TrackerEntry> trackers;

		@NonNull
		public final Collection<Tracker> vastEvents;

		@Nullable
		public String token;

		public TagSnapshot(@NonNull String id) {
			this.id = id;
			// Both collections start empty, and callers fill them through the final references.
			this.trackers =  new ArrayList<>();
			this.vastEvents = new ArrayList<>();
			this.token = null;
		}

		@NonNull
		public String getId() {
			return id;
		}

		/**
		 * A tracker url with its label and enabled flag, compared by value.
		 */
		public static class TrackerEntry {

			public final boolean enabled;

			@NonNull
			public final String url;
			@NonNull
			public final String label;

			public TrackerEntry(@NonNull final String url, @NonNull final String label, final boolean enabled) {
				this.url = url;
				this.label = label;
				this.enabled = enabled;
			}

			public boolean isEnabled() {
				return enabled;
			}

			@Override
			public boolean equals(final Object o) {
				if (this == o) return true;
				if (o == null || getClass() != o.getClass()) return false;
				TrackerEntry that = (TrackerEntry) o;
				// Equal only when url, label and enabled all match; hashCode mixes the same three
				// fields.
				return enabled == that.enabled &&
					url.equals(that.url) &&
					label.equals(that.label);
			}

			@Override
			public int hashCode() {
				int result = url.hashCode();
				result = 31 * result + label.hashCode();
				result = 31 * result + (enabled ? 1 : 0);
				return result;
			}
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			TagSnapshot that = (TagSnapshot) o;
			// Both collections are ArrayLists, so their equality depends on element order.
			return id.equals(that.id) &&
				trackers.equals(that.trackers) &&
				vastEvents.equals(that.vastEvents) &&
				Objects.equals(token, that.token);
		}

		@Override
		public int hashCode() {
			int result = id.hashCode();
			result = 31 * result + trackers.hashCode();
			result = 31 * result + vastEvents.hashCode();
			// A null token hashes as 0, in line with Objects.equals treating two null tokens as
			// equal.
			result = 31 * result + (token != null ? token.hashCode() : 0);
			return result;
		}
	}
