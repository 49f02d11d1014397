/*
 * Static helpers that turn an ad's tracking configuration into OMID media objects. toPosition maps
 * a placement context to an OMID position, createVastProperties picks the skippable or
 * non-skippable form, and createVerificationScripts builds one verification resource per tag
 * tracker, dropping those whose script URL cannot be resolved.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.PlacementContext;
import com.iab.omid.library.feedad.adsession.VerificationScriptResource;
import com.iab.omid.library.feedad.adsession.media.Position;
import com.iab.omid.library.feedad.adsession.media.VastProperties;

import java.net.URI;
import java.net.URL;
import java.util.List;

public class VastUtils {
  @NonNull
  public static Position toPosition(@Nullable PlacementContext context) {
    if (context != null) {
      // The mapping relies on the enum's declaration order: ordinals 2, 3 and 4 become PREROLL,
      // MIDROLL and POSTROLL. Reordering PlacementContext would silently change it. Null and any
      // other ordinal give STANDALONE.
      switch (context.ordinal()) {
        case 2:
          return Position.PREROLL;
        case 3:
          return Position.MIDROLL;
        case 4:
          return Position.POSTROLL;
      }
    }

    return Position.STANDALONE;
  }

  @NonNull
  public static VastProperties createVastProperties(@NonNull AdResponse ad) {
    // Both forms take autoplay and position from the tag response's tracking config; only the
    // skippable form also passes the skip offset from ad.skipConfig.
    return SkipUtils.isSkippable(ad)
        ? VastProperties.createVastPropertiesForSkippableMedia(
            ad.skipConfig.getOffset(),
            ad.getTagResponse().getTrackingConfig().getAutoplay(),
            toPosition(ad.getTagResponse().getTrackingConfig().getPlacementContext()))
        : VastProperties.createVastPropertiesForNonSkippableMedia(
            ad.getTagResponse().getTrackingConfig().getAutoplay(),
            toPosition(ad.getTagResponse().getTrackingConfig().getPlacementContext()));
  }

  public static VerificationScriptResource createVerificationScript(
      TagSnapshot tag,
      UrlMap<String, URI> jsUrls,
      TagSnapshot.TrackerEntry o) {
    final URL url;
    try {
      // Any throwable from the lookup or the URI-to-URL conversion, such as an unknown tracker
      // URL, makes the method return null instead of failing the whole list.
      url = jsUrls.get(o.url).toURL();
    } catch (Throwable anyThr) {
      return null;
    }

    // Without a tag token the resource has no parameters; with one, tag.id and the token are
    // passed with the URL.
    String key = tag.token;
    if (key == null) {
      return VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url);
    } else {
      return VerificationScriptResource.createVerificationScriptResourceWithParameters(
          tag.id, url, key);
    }
  }

  @NonNull
  public static List<VerificationScriptResource> createVerificationScripts(
      @NonNull TagSnapshot tag,
      @NonNull UrlMap<String, URI> jsUrls) {

    // One resource per tracker in order. The null results from failed lookups go through
    // StringFilters::isNotNull before the list is returned.
    return ChainedList.of(tag.trackers)
        .map((o) -> createVerificationScript(tag, jsUrls, o))
        .filter(StringFilters::isNotNull).asList;
  }
}
