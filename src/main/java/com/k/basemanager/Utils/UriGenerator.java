/*
 * Builds server endpoint URIs by appending path segments to a given host Uri: first the API
 * version (which falls back to "v1" when null), then an endpoint name, then any per-call segments.
 * The "full" builders start from the matching base builder and append their extra segments in a
 * fixed order.
 */
package com.k.basemanager.Utils;

import android.net.Uri;

import androidx.annotation.NonNull;

import org.altbeacon.beacon.Beacon;

public class UriGenerator
{
	public static final String TRANSACTION_ENDPOINT = "start_transaction";
	public static final String BEST_NOTIFICATION_ENDPOINT = "notification";
	public static final String MULTI_ANALYTICS_ENDPOINT = "analytics";
	public static final String ERASE_HISTORY_ENPOINT = "erase_client_history";
	public static final String SDK_PARAMETERS = "sdk_parameter";

	/**
	 * The beacon's three ids go after the app key, in id1, id2, id3 order, so host with a null
	 * version yields host/v1/start_transaction/appKey/id1/id2/id3.
	 */
	public static Uri getFullTransactionUri(@NonNull final String apiVersion,
	                                        @NonNull final String appKey,
	                                        @NonNull final Beacon retailBeacon,
	                                        @NonNull final Uri host)
	{
		Uri firstUri = getTransactionUri(host, apiVersion);
		return firstUri.buildUpon()
		    .appendPath(appKey)
		    .appendPath(retailBeacon.getId1().toString())
		    .appendPath(retailBeacon.getId2().toString())
		    .appendPath(retailBeacon.getId3().toString())
		    .build();
	}

	public static Uri getFullNotificationUri(@NonNull final String apiVersion,
	                                         @NonNull final String deviceId,
	                                         @NonNull final String appKey,
	                                         final Beacon retailBeacon,
	                                         @NonNull final String records,
	                                         @NonNull final String serial,
	                                         @NonNull final Uri host)
	{
		// After the notification base come deviceId, appKey, the three beacon ids, then records
		// and serial; reordering these changes the request path.
		Uri firstUri = getNotificationUri(host, apiVersion);
		return firstUri.buildUpon()
		    .appendPath(deviceId)
		    .appendPath(appKey)
		    .appendPath(retailBeacon.getId1().toString())
		    .appendPath(retailBeacon.getId2().toString())
		    .appendPath(retailBeacon.getId3().toString())
		    .appendPath(records)
		    .appendPath(serial)
		    .build();
	}

	public static Uri getFullMultiAnalyticsUri(@NonNull final String apiVersion,
	                                           @NonNull final Uri host)
	{
		// With a null version the result is host/v1/analytics/multi.
		Uri firstUri = getMultiAnalyticsUri(host, apiVersion);
		return firstUri.buildUpon()
		    .appendPath("multi")
		    .build();
	}

	public static Uri getEraseClientHistoryUri( String apiVersion,
	                                           final String appKey,
	                                           final Uri host)
	{
		if (apiVersion == null)
		{
			apiVersion = "v1";
		}
		// This builds straight from the host rather than through a base helper, giving
		// host/version/erase_client_history/appKey.
		return host.buildUpon()
		    .appendPath(apiVersion)
		    .appendPath(ERASE_HISTORY_ENPOINT)
		    .appendPath(appKey)
		    .build();
	}



	public static Uri getTransactionUri( Uri host,  String apiVersion)
	{
		if (apiVersion == null)
		{
			apiVersion = "v1";
		}

		// appendPath encodes each segment, so a version holding '/' stays one encoded segment
		// instead of adding path levels.
		return host.buildUpon().appendPath(apiVersion).appendPath(TRANSACTION_ENDPOINT).build();
	}

	public static Uri getNotificationUri( Uri host,  String apiVersion)
	{
		if (apiVersion == null)
		{
			apiVersion = "v1";
		}
		return host.buildUpon().appendPath(apiVersion).appendPath(BEST_NOTIFICATION_ENDPOINT).build();
	}

	public static Uri getMultiAnalyticsUri( Uri host,  String apiVersion)
	{
		if (apiVersion == null)
		{
			apiVersion = "v1";
		}
		return host.buildUpon().appendPath(apiVersion).appendPath(MULTI_ANALYTICS_ENDPOINT).build();
	}

	public static Uri getSdkParametersUri( final String apiVersion, final @NonNull Uri host )
  {
    // Keeps the same "v1" fallback as the other builders, but through a final local instead of
    // reassigning the parameter.
    final String versionCopy;

    if( apiVersion != null ) {
      versionCopy = apiVersion;
    } else {
      versionCopy = "v1";
    }

    return host.buildUpon().appendPath(versionCopy).appendPath(SDK_PARAMETERS).build();
  }
}
