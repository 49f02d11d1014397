/*
 * Chooses one renderable asset from an ad creative's media files. pickBestAsset runs each file
 * through validation, a mime-type check, the tag's URL allow and block lists and a bitrate limit,
 * turns the survivors into NativeAsset objects with URIs built by the mapped UriFactory, ranks
 * them, and rebuilds the top one with display flags merged from the tag. Rejections go to the
 * ErrorReporter, except URL-list rejections, which go to the blocked listener. The public check
 * methods can also be called on their own.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.MaintainAspectRatio;
import com.zalnenor.proto.Models$Tag;
import com.zalnenor.proto.Models$TagConfig;
import com.zalnenor.proto.Scalable;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Basic picker for MediaFiles.
 *
 */
public class MediaFilePicker implements AssetPicker {
    final private static String TAG = "MediaFilePicker";

    /**
     * Mime types are compared after lowercasing the file's value, so entries here must stay
     * lowercase.
     */
    public final static Collection<String> videoMimeTypes = Arrays.asList(
            "video/mp4",
            "video/3gpp",
            "video/mp2t",
            "video/webm",
            "video/matroska"
    );
    public final static Collection<String> imageMimeTypes = Arrays.asList(
            "image/png",
            "image/jpg",
            "image/jpeg",
            "image/gif",
            "image/webp",
            "img/bmp",
            "img/png",
            "img/jpg",
            "img/jpeg",
            "img/gif",
            "img/webp",
            "img/bmp"
    );
    public final static Collection<String> htmlMimeTypes = Collections.singletonList("text/html");

    /**
     * Applied once per pickBestAsset call to turn the tag response into the UriFactory used for
     * every asset of that call.
     */
    public final Mapper<Tags$GetNativeTagResponse, UriFactory> responseMapper;

    public MediaFilePicker(@NonNull Mapper<Tags$GetNativeTagResponse, UriFactory> responseMapper) {
        this.responseMapper = responseMapper;
    }

    public final boolean checkBitrate(@NonNull MediaFile file, int maxBitrate, ErrorReporter<MediaFile, String> errorReporter) {
        boolean result = true;

        // Only video types are limited; images and HTML pass regardless of bitrate. For example a
        // video at 2500 against a limit of 2000 fails and reports "bitrate too high (2500 >
        // 2000)".
        if (videoMimeTypes.contains(file.mimeType.toLowerCase())) {
            result = file.bitrate <= maxBitrate;
        }

        if (!result) {
            Logger2.debug(TAG, "invalid bitrate: "+file);
            String message = String.format(Locale.ENGLISH, "bitrate too high (%d > %d)", file.bitrate, maxBitrate);
            errorReporter.report(file, message);
        }

        return result;
    }

    public boolean validateMediaFile(MediaFile file, ErrorReporter<MediaFile, String> errorReporter) {
        // A file needs positive dimensions, a non-empty mime type and a URL; pickBestAsset runs
        // this first so later checks can lowercase mimeType without meeting null.
        boolean result =  file.height > 0 &&
                file.width > 0 &&
                file.mimeType != null && !file.mimeType.isEmpty() &&
                file.url != null;
        if (!result) {
            Logger2.debug(TAG, "invalid MediaFile: " + file);
            String msg = String.format(Locale.ENGLISH, "failed validation: [size=%dx%d] [mime=%s]",
                    file.height,
                    file.width,
                    file.mimeType);
            errorReporter.report(file, msg);
        }

        return result;
    }

    public final boolean checkUrlLists(@NonNull MediaFile file,
                                       @NonNull Models$TagConfig config,
                                       @Nullable Listener<MediaFile> eventBus) {
        // The URL must contain at least one allow-list entry and no block-list entry; a rejected
        // file is passed to eventBus rather than to an error reporter.
        final boolean ok = StringFilters.containsAny(file.url, config.getVastRequestWhitelistList()) &&
                StringFilters.containsNone(file.url, config.getVastRequestBlacklistList());

        if (!ok && eventBus != null) {
            eventBus.accept(file);
        }

        return ok;
    }

    public boolean checkMimeType(MediaFile file, ErrorReporter<MediaFile, String> reporter) {
        // Any type outside the three lists is rejected and reported in its lowercased form.
        final String mime = file.mimeType.toLowerCase();
        final boolean isValid = videoMimeTypes.contains(mime) ||
                imageMimeTypes.contains(mime) ||
                htmlMimeTypes.contains(mime);

        if (!isValid) {
            Logger2.warn(TAG, "unsupported media type: " + file);
            reporter.report(file, "unsupported mime type: " + mime);
        }

        return isValid;
    }

    private NativeAsset createAsset(AdResponse adResponse, UriFactory uriFactory, ErrorReporter errorReporter, MediaFile file) {

        NativeAssetImpl asset;

        try {
            // The URI gets macro handling from the tag config's unknown-macro mode, while the raw
            // file URL is kept as the asset id.
            asset = new NativeAssetImpl(uriFactory.buildUri(file.url,
                    MacroMode.parse(adResponse.getTagResponse().getTag().getConfig().getUnknownMacros())),
                    file.url,
                    file.mimeType,
                    file.height,
                    file.width,
                    file.bitrate,
                    file.scalable,
                    file.maintainAspectRatio,
                    file.responsive);
        } catch (URISyntaxException ex) {
            // A malformed URL yields null instead of throwing, and the isNotNull filter in
            // pickBestAsset then removes it.
            errorReporter.report(file, "invalid asset url: " + ex.getMessage());
            asset = null;
        }

        return asset;
    }

    @Nullable
    public NativeAsset pickBestAsset(@NonNull AdResponse adResponse, @NonNull Listener<MediaFile> blockedListener, @NonNull ErrorReporter<MediaFile, String> errorReporter) {
        final Models$Tag tag = adResponse.getTagResponse().getTag();
        final Models$TagConfig config = tag.getConfig();

        final EnumFlagPair<Scalable> scalableFlag = new EnumFlagPair<>(Scalable.ScalableOn, Scalable.ScalableOff);
        final EnumFlagPair<MaintainAspectRatio> aspectRatioFlag = new EnumFlagPair<>(MaintainAspectRatio.MaintainAspectRatioOn, MaintainAspectRatio.MaintainAspectRatioOff);
        final EnumFlagPair<Scalable> responsiveFlag = new EnumFlagPair<>(Scalable.ScalableResponsive, Scalable.ScalableOff);

        final UriFactory uriFactory = responseMapper.apply(adResponse.getTagResponse());

        // Files that fail a filter never reach later ones, so each is reported by the first check
        // it fails. Survivors are sorted with the media-type, bitrate and area comparators, passed
        // in that order, and first() takes the head of the sorted list.
        return ChainedList.of(adResponse.creative.getMediaFiles())
                .filter(p -> validateFile(errorReporter, p))
                .filter(p -> checkMimeTypeFor(errorReporter, p))
                .filter(p -> checkUrlListsFor(config, blockedListener, p))
                .filter(p -> checkMaxBitrate(adResponse, errorReporter, p))
                .map(p -> createAsset(adResponse, uriFactory, errorReporter, p))

                .filter(StringFilters::isNotNull)
                .sorted(compareByMediaType(),
                        compareByBitrate(),
                        compareByArea())
                .map(asset -> {
                    // The responsive flag merges the asset's responsive attribute with the tag's
                    // scalable setting, using ScalableResponsive as its on value.
                    final boolean responsive = responsiveFlag.resolveFlag(asset.isResponsive(), tag.getScalable());
                    // Responsive media is always treated as scalable, whatever the scalable flag
                    // resolves to.
                    final boolean scalable = responsive || scalableFlag.resolveFlag(asset.isScalable(), tag.getScalable());
                    final boolean maintainAspect = aspectRatioFlag.resolveFlag(asset.isMaintainAspectRatio(), tag.getMaintainAspectRatio());

                    // A new asset is built because the flags differ from the per-file values
                    // stored by createAsset; all other fields are copied unchanged.
                    return (NativeAsset)new NativeAssetImpl(
                            asset.getUri(),
                            asset.getAssetId(),
                            asset.getMimeType(),
                            asset.getHeight(),
                            asset.getWidth(),
                            asset.getBitrate(),
                            scalable,
                            maintainAspect,
                            responsive
                    );
                }).first();
    }

    private boolean checkMaxBitrate(AdResponse adResponse, ErrorReporter errorReporter, MediaFile p) {
        return checkBitrate(p, adResponse.getTagResponse().getMaxBitrate(), errorReporter);
    }

    private boolean validateFile(ErrorReporter errorReporter, MediaFile p) {
        return validateMediaFile(p, errorReporter);
    }

    private boolean checkMimeTypeFor(ErrorReporter errorReporter, MediaFile p) {
        return checkMimeType(p, errorReporter);
    }

    private boolean checkUrlListsFor(Models$TagConfig config, Listener blockedListener, MediaFile p) {
        return checkUrlLists(p, config, blockedListener);
    }

    public final Comparator<NativeAsset> compareByArea() {
        return (a, b) -> {
            // Larger area sorts first because the comparison is negated; for example 1280x720
            // ranks ahead of 640x360.
            int aArea = a.getWidth() * a.getHeight();
            int bArea = b.getWidth() * b.getHeight();

            return Integer.valueOf(aArea).compareTo(bArea) * -1;
        };
    }

    public final Comparator<NativeAsset> compareByBitrate() {
        // Higher bitrate sorts first because the natural order is negated.
        return (a, b) -> Integer.valueOf(a.getBitrate()).compareTo(b.getBitrate()) * -1;
    }

    public final Comparator<NativeAsset> compareByMediaType() {
        // Maps mime types to ranks so video sorts before HTML, HTML before image, and anything
        // unlisted last.
        final Mapper<NativeAsset, Integer> normalizeMimeType = (a) -> {
            final String type = a.getMimeType().toLowerCase();

            if (videoMimeTypes.contains(type)) {
                return 1;
            } else if (htmlMimeTypes.contains(type)) {
                return 2;
            } else if (imageMimeTypes.contains(type)) {
                return 3;
            } else {
                return 900;
            }
        };

        return (a, b) -> normalizeMimeType.apply(a).compareTo(normalizeMimeType.apply(b));
    }
}
