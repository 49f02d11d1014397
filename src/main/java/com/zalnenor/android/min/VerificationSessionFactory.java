/*
 * Builds the verification handlers for an ad response. createVerifications groups the creative's
 * verifications by service and keeps only services enabled on the tag. For each vendor on the
 * tag's whitelist it asks createSession for a handler, and reports each rejected or unsupported
 * vendor through onError. The handlers it gets are combined into one CompositeAdListener wrapped
 * in a ReportingAdEventHandler. createSession builds an OmidTracker only for Open Measurement
 * vendors that have a script URL.
 */
package com.zalnenor.android.min;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.VerificationService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class VerificationSessionFactory {
    /**
     * Expands the URL through the factory, using the macro mode derived from the tag config's
     * unknown-macros setting.
     */
    public static URI buildUri(UriFactory factory, AdResponse response, String url) throws URISyntaxException {
        return factory.buildUri(
                url,
                MacroMode.of(response.getTagResponse().getTag().getConfig().getUnknownMacros()));

    }

    public @NonNull AdEventHandler createVerifications(
            @NonNull ValueProvider<String> owner,
            @NonNull String contentUrl,
            @NonNull AdResponse response,
            @NonNull ValueProvider<Float> currentVolume,
            @NonNull UriFactory uriFactory,
            @NonNull Listener<ErrorEvent> onError,
            @NonNull Listener<NativeSessionData> eventSink) {

        // The composite is returned even when this list stays empty.
        final List<AdEventHandler> verifications = new ArrayList<>();
        final Map<VerificationService, Collection<TagSnapshot>> trackers = Verifications.groupByService(response.creative.getVerifications());

        for (Map.Entry<VerificationService, Collection<TagSnapshot>> e : trackers.entrySet()) {
            final VerificationService key = e.getKey();
            final Collection<TagSnapshot> value = e.getValue();
            // Services not enabled on the tag are skipped without any error event.
            if (response.getTagResponse().getTag().getVerificationServicesList().contains(key)) {
                for (TagSnapshot provider : value) {
                    // Vendors whose id fails the whitelist check get error code 1. Vendors with no
                    // implementation get code 2.
                    if (StringFilters.containsAny(
                            provider.id,
                            response.getTagResponse().getTag().getVerificationVendorWhitelistList())) {
                        // The tracking config's content URL is passed as the session's custom
                        // reference data.
                        final AdEventHandler verification = createSession(
                                owner,
                                contentUrl,
                                key,
                                provider,
                                response,
                                currentVolume,
                                uriFactory,
                                onError,
                                eventSink,
                                response.getTagResponse().getTrackingConfig().getContentUrl());
                        if (verification != null) {
                            verifications.add(verification);
                        } else {
                            onError.accept(new ErrorEvent(
                                    "Framework not implemented",
                                    provider,
                                    2,
                                    null
                            ));
                        }
                    } else {
                        onError.accept(new ErrorEvent(
                                "Vendor not whitelisted",
                                provider,
                                1,
                                null
                        ));
                    }
                }
            }
        }

        return new ReportingAdEventHandler(
                new CompositeAdListener(verifications),
                response.getTagResponse(),
                eventSink
        );
    }

    /**
     * Passed to every OmidTracker built by createSession.
     */
    public final @NonNull Context context;

    @Nullable
    public final AdEventHandler createSession(
            @NonNull ValueProvider<String> owner,
            @NonNull String contentUrl,
            @NonNull VerificationService key,
            @NonNull TagSnapshot provider,
            @NonNull AdResponse response,
            @NonNull ValueProvider<Float> currentVolume,
            @NonNull UriFactory uriFactory,
            @NonNull Listener<ErrorEvent> onError,
            @NonNull Listener<NativeSessionData> eventSink,
            @Nullable String customReferenceData
    ) {
        // Any other service, or an Open Measurement vendor without a script URL, yields null,
        // which the caller reports as not implemented.
        if (key == VerificationService.VerificationServiceOpenMeasurement) {
            if (Verifications.findScriptUrl(provider.trackers) != null) {
                // The URI lambda binds the factory and the response, so the tracker expands its
                // URLs with the tag's macro mode.
                return new OmidTracker(
                        context,
                        owner,
                        contentUrl,
                        provider,
                        response,
                        currentVolume,
                        x -> buildUri(uriFactory, response, x),
                        onError,
                        eventSink,
                        customReferenceData
                );
            }
        }

        return null;
    }

    public VerificationSessionFactory(@NonNull Context context) {
        this.context = context;
    }
}
