/*
 * Expands macros in tracker and request URLs. buildUri first applies the server-supplied
 * placeholder map. Next, each value provider replaces its bracketed token with its URL-encoded
 * value. Any bracketed token still left is then rewritten according to the mode, the text is
 * cleaned with UrlCleaner's regex pairs and the result is parsed as a URI. create builds the
 * providers for a session's tracker URLs, and createFromResponse builds those for a tag's request
 * URL.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VastUrlBuilder implements UriFactory
{
    @NonNull
    public final Map<String, String> placeholders;
    @NonNull
    public final ValueProvider2[] replacers;

    public VastUrlBuilder(@NonNull Map<String, String> placeholders, @NonNull ValueProvider2... replacers)
    {
        this.placeholders = placeholders;
        this.replacers = replacers;
    }

    @NonNull
    public static VastUrlBuilder create(@NonNull NativeSessionData session, @NonNull Provider2<String> appId, @NonNull Provider2<String> advertisingId)
    {
        // A null tag response gives an empty map, so no server macros apply.
        final Map<String, String> macrosFromServer = Optionals.mapOr(session.getTagResponse(), x -> x.getTag().getConfig().getVastTrackerPlaceholdersMap(), new HashMap<>());
        // ReasonField gets an index only for VerificationNotExecutedEvent sessions and null
        // otherwise. The limit-ad-tracking and do-not-track macros both receive whether the ad
        // config is valid, which is false when there is no config.
        return new VastUrlBuilder(macrosFromServer
                , new PlacementTypeMacro(session.getPlacementType())
                , new RetryDelayMacro(session.getRetryDelay())
                , new CacheBuster()
                , new UrlMacro(session.getUrl())
                , new SdkVersionMacro()
                , new AppIdMacro(appId)
                , new AdvertisingIdValue(advertisingId)
                , new AdUnitIdMacro(session.getAdUnitId())
                , new BreakPositionMacro(session.getPlacementContext())
                , new UniversalAdIdValue(session.getViews())
                // fill this only for verification not executed event
                , new ReasonField(session instanceof VerificationNotExecutedEvent ? ((VerificationNotExecutedEvent) session).verificationIndex : null)
                , new LimitAdTrackingMacro(Optionals.mapOr(session.getAdConfig(), AdIdentifier::isValid, false))
                , new DoNotTrackMacro(Optionals.mapOr(session.getAdConfig(), AdIdentifier::isValid, false))
                , new AdIdentifierMacro(session.getAdConfig() != null ? session.getAdConfig().getValue() : null)
        );
    }

    // Create a builder for a certain tag response, reusing the config in the tag response
    @NonNull
    public static VastUrlBuilder createFromResponse(
            @NonNull Tags$GetNativeTagResponse tagResponse,
            @NonNull Provider2<String> appId,
            @NonNull Provider2<String> advertisingId,
            @NonNull Provider2<AdIdentifier> adConfig)
    {
        // extract macros to look for from the tag response
        final Map<String, String> macrosFromServer = tagResponse.getTag().getConfig().getVastRequestPlaceholdersMap();
        // Uses the request placeholder map, not the tracker one, and asks the adConfig provider
        // separately for each macro that needs it.
        return new VastUrlBuilder(macrosFromServer
                , new CacheBuster()
                , new SdkVersionMacro()
                , new AppIdMacro(appId)
                , new AdvertisingIdValue(advertisingId)
                , new BreakPositionMacro(tagResponse.getTrackingConfig().getPlacementContext())
                , new LimitAdTrackingMacro(Optionals.mapOr(adConfig.get(), AdIdentifier::isValid, false))
                , new DoNotTrackMacro(Optionals.mapOr(adConfig.get(), AdIdentifier::isValid, false))
                , new AdIdentifierMacro(adConfig.get() != null ? adConfig.get().getValue() : null)
                // Api version macro
                , new ApiVersionMacro()
        );
    }

    @NonNull
    @Override
    public URI buildUri(@NonNull String requestUrl, @NonNull MacroMode mode) throws URISyntaxException
    {
        // replace macros
        String result = MacroReplacer.replace(requestUrl, placeholders);
        // replace value providers
        for (ValueProvider2 replacer : replacers) {
            // A null value leaves the token in place for the leftover pass below.
            final String value = replacer.getOptionalText();
            if (value != null) {
                // The token text goes into the regex unescaped, so a plain text X matches the
                // literal "[X]".
                final Matcher matcher = Pattern.compile("\\[" + replacer.getText() + "]").matcher(result);
                String encodedValue;
                try {
                    // URL encoding also turns $ and backslash into percent escapes, so replaceAll
                    // does not treat them specially; a space becomes "+".
                    encodedValue = URLEncoder.encode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    // that's not going to happen
                    continue;
                }
                result = matcher.replaceAll(encodedValue);
            }
        }

        // replace all unknown placeholders left
        final Matcher matcher = Pattern.compile("(\\[.+?])").matcher(result);
        // The match is non-greedy, so "[A]x[B]" yields the two tokens "[A]" and "[B]" instead of
        // one.
        final StringBuffer stringBuffer = new StringBuffer();

        while (matcher.find()) {
            final String placeholder = matcher.group(1);
            String replacement;
            // the position of the mode decides how a leftover placeholder is replaced
            switch (mode.ordinal()) {
                // Ordinal 0 keeps the token but URL-encodes it, so "[X]" becomes "%5BX%5D".
                // Ordinal 2 gives "-1", ordinal 3 gives "-2", and ordinal 1 or any other removes
                // the token.
                case 0:
                    try {
                        replacement = URLEncoder.encode(placeholder, "utf-8");
                    } catch (UnsupportedEncodingException ignored) {
                        // can not happen
                        replacement = "";
                    }
                    break;
                case 2:
                    replacement = "-1";
                    break;
                case 3:
                    replacement = "-2";
                    break;
                default:
                    replacement = "";
                    break;
            }
            // Copies the text before this match plus the replacement into the buffer.
            matcher.appendReplacement(stringBuffer, replacement);
        }
        // Appends the text after the last match.
        matcher.appendTail(stringBuffer);
        // clean url and remove newlines
        result = stringBuffer.toString().trim().trim();
        // do the regex replacements
        for (String[] rep : UrlCleaner.REPLACEMENTS) {
            // Each pair is applied in order, as a regex and its replacement.
            result = result.replaceAll(rep[0], rep[1]);
        }
        // A URL that is empty after cleaning is rejected.
        if (result.length() == 0) {
            throw new URISyntaxException(result, "cannot be empty");
        }
        // Characters that are still illegal make the URI constructor throw URISyntaxException.
        return new URI(result);
    }
}
