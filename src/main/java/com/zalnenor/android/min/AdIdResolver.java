/*
 * Picks the advertising id for a tag response, based on the override and backfill modifiers in the
 * tag config, and keeps the result in an atomic holder that getAdId reads. create wires an
 * ExpiringPrefs with the current calendar and random UUIDs as new ids. resolve starts from the
 * provider config's advertising id and may swap it for an alternative id, a daily id or a
 * ttl-bound id kept in shared preferences. Until resolve runs, getAdId returns the id taken from
 * config at construction.
 */
package com.zalnenor.android.min;

import android.content.Context;

import androidx.annotation.NonNull;

import com.zalnenor.proto.AdidModifier;
import com.zalnenor.proto.Models$TagConfig;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class AdIdResolver {

	@NonNull
	public final ExpiringPrefs provider;
	public final AtomicReference<String> adId;

	public AdIdResolver(@NonNull final ExpiringPrefs provider, @NonNull final ConfigSource config) {

		this.provider = provider;

		adId = new AtomicReference<>(config.getAdvertisingId());
	}

	public static AdIdResolver create(final Context context, @NonNull ConfigSource config) {

		return new AdIdResolver(new ExpiringPrefs(
			context,
			config,
			Calendar::getInstance,
			() -> UUID.randomUUID().toString()
		), config);
	}

	/**
	 * Resolve GetNativeTagResponse with custom AdId
	 */
	public Tags$GetNativeTagResponse resolve(Tags$GetNativeTagResponse tagResponse) {

		final AtomicReference<String> adidContainer = adId;

		String value = provider.config.getAdvertisingId();

		final Models$TagConfig config = tagResponse.getTag().getConfig();
		AdidModifier modifier = config.getAdidOverride();
		final AdidModifier backfill = config.getAdidBackfill();

		// Without an override the backfill applies, but only when no usable advertising id is present
		if (modifier == AdidModifier.AdidModifierOff) {

			// A null id or the all-zero UUID string counts as missing. For example, override off,
			// backfill not off and a null id switch the modifier to the backfill, while a present
			// id keeps it off.
			final boolean missing = value == null || value.equals(new UUID(0L, 0L).toString());

			if (backfill != AdidModifier.AdidModifierOff && missing) {
				modifier = backfill;
			} else {
				modifier = AdidModifier.AdidModifierOff;
			}
		}

		// Branches on the modifier's ordinal: 1 takes the config's alternative id, 2 and 3 use
		// stored ids with an expiry, and any other ordinal keeps the id read above.
		switch (modifier.ordinal()) {

			case 1: {

				value = provider.config.getAlternativeId();
				break;
			}
			case 2: {

				// Id renewed every day at midnight
				value = provider.getUnexpired("daily", "daily_expiry");

				if (value == null) {

					value = provider.idSupplier.get();

					// Cloned so the add and set calls leave the supplier's calendar untouched. A
					// time of 14:30 on one day gives an expiry of 00:00:00.000 on the next day.
					final Calendar calendar = (Calendar) provider.calendarSupplier.get().clone();
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);

					final long expiry = calendar.getTimeInMillis();

					// Runs only when no unexpired id is stored; the fresh id is saved with its
					// expiry, and apply writes without blocking this call.
					provider.context.getSharedPreferences("com.zalnenor.pref.aido", Context.MODE_PRIVATE).edit()
						.putString("daily", value)
						.putLong("daily_expiry", expiry)
						.apply();
				}
				break;
			}
			case 3: {

				// Id renewed after the ttl given by the tag config
				final int adidTtl = config.getAdidTtl();

				value = provider.getUnexpired("temporary", "temporary_expiry");

				if (value == null) {

					value = provider.idSupplier.get();

					// The ttl is added straight to the current time in milliseconds, so a ttl of
					// 60000 at time T gives an expiry of T + 60000.
					final long expiry = provider.calendarSupplier.get().getTimeInMillis() + adidTtl;

					provider.context.getSharedPreferences("com.zalnenor.pref.aido", Context.MODE_PRIVATE).edit()
						.putString("temporary", value)
						.putLong("temporary_expiry", expiry)
						.apply();
				}
				break;
			}
			default:
				break;
		}

		// The held id may become null when the config id is null and no modifier applies; the
		// response itself comes back unchanged.
		adidContainer.set(value);

		return tagResponse;
	}


	public String getAdId() {
		return adId.get();
	}
}
