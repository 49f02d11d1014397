/*
 * Builds VAST loaders for a tag response. Each loader pairs a document parser with a fetcher bound
 * to that response and its loader context, is capped at the tag's maximum wrapper depth, and gets
 * the timeout from the factory's settings. The fetcher fills URL macros, checks the request URI
 * against the optional validator, sends a GET with headers taken from the response, checks the
 * final URI again and returns the body as a stream. When the response is marked for sampling, each
 * request, its full result and any blocked URI are reported to eventSink.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class VastLoaderFactory implements LoaderFactory {

    @NonNull
    public final Listener<NativeSessionData> eventSink;

    @NonNull
    public final VastSettings settings;

    @NonNull
    public final KeyExtractor<Tags$GetNativeTagResponse, UriFactory> urlMacroResolverFactory;

    @Nullable
    public final KeyExtractor<Tags$GetNativeTagResponse, Map<String, String>> headerExtractor;

    @Nullable
    public final UriValidator uriValidator;

    public VastLoaderFactory(@NonNull Listener<NativeSessionData> eventSink,
                              @NonNull KeyExtractor<Tags$GetNativeTagResponse, UriFactory> urlMacroResolverFactory,
                              @Nullable KeyExtractor<Tags$GetNativeTagResponse, Map<String, String>> headerExtractor,
                              @Nullable UriValidator uriValidator) {
        this.eventSink = eventSink;
        this.urlMacroResolverFactory = urlMacroResolverFactory;
        this.headerExtractor = headerExtractor;
        this.uriValidator = uriValidator;
        // Settings are created once per factory, and the timeout is read from them each time a
        // loader is made.
        this.settings = new VastSettings();
    }

    public static VastLoaderFactory create(@NonNull Listener<NativeSessionData> eventSink,
                                           @NonNull KeyExtractor<Tags$GetNativeTagResponse, UriFactory> urlMacroResolverFactory) {
        // This default setup always supplies a header extractor and a URI validator, so the
        // fetcher's code paths for both are active.
        return new VastLoaderFactory(eventSink, urlMacroResolverFactory, new HeaderExtractor(), new UriValidator());
    }

    public static KeyExtractor getUrlMacroResolverFactory(VastLoaderFactory factory) {
        return factory.urlMacroResolverFactory;
    }

    @Override
    public Object createLoader(Object response, Object loaderContext) {
        // The untyped arguments must be a tag response and a TagLoader.LoaderContext; anything
        // else fails with ClassCastException.
        Tags$GetNativeTagResponse tagResponse = (Tags$GetNativeTagResponse) response;
        TagLoader.LoaderContext context = (TagLoader.LoaderContext) loaderContext;
        return new VastResolver(new VastDocumentParser(), new VastUrlFetcher(tagResponse, context), tagResponse.getMaxWrapperDepth(), settings.timeoutProvider.get());
    }

    /**
     * An inner class rather than a static one, so it reads the enclosing factory's resolver
     * factory, header extractor, validator and event sink.
     */
    public class VastUrlFetcher implements UrlMap {

        public final Tags$GetNativeTagResponse tagResponse;
        public final UriFactory uriFactory;
        public final TagLoader.LoaderContext loaderContext;

        public VastUrlFetcher(Tags$GetNativeTagResponse response, TagLoader.LoaderContext loaderContext) {
            this.tagResponse = response;
            this.uriFactory = urlMacroResolverFactory.extract(response);
            this.loaderContext = loaderContext;
        }

        @Override
        public Object fetchVast(Object urlObject) throws HttpRequestException, URISyntaxException {
            String url = (String) urlObject;
            final URI uriRequest;
            try {
                uriRequest = this.uriFactory.buildUri(url,
                        MacroMode.fromProto(this.tagResponse.getTag().getConfig().getUnknownMacros()));
            } catch (URISyntaxException e) {
                // Rethrown with "Invalid VAST URL: " put before the reason, keeping the original
                // input and error index.
                throw new URISyntaxException(e.getInput(), "Invalid VAST URL: " + e.getReason(), e.getIndex());
            }
            // Checked before any event or request is sent, so a URL the validator rejects never
            // leads to a request.
            this.validateUri(uriRequest, "initial URI");
            // Headers are null when there is no extractor; the request event then gets an empty
            // map instead.
            final Map<String, String> headerParams = headerExtractor == null ? null : headerExtractor.extract(tagResponse);
            if (this.tagResponse.getReportingShouldSample()) {
                eventSink.onEvent(new VastTagRequestEvent(loaderContext.requestContext, loaderContext.requestInfo,
                        this.tagResponse, uriRequest.toString(), url, headerParams == null ? new HashMap<String, String>() : headerParams));
            }
            final HttpResult httpResponse = MiddlewareHttpClient.create(HttpVerb.GET, uriRequest, headerParams).execute(null);
            if (this.tagResponse.getReportingShouldSample()) {
                eventSink.onEvent(new VerboseVastTagEvent(loaderContext.requestContext, loaderContext.requestInfo, this.tagResponse, httpResponse.requestHeaders, httpResponse.finalUri, url, httpResponse.statusCode, httpResponse.body));
            }
            // The URI the response reports as final is checked again after the sampled event is
            // sent, so a final URI that differs from the request can still be rejected after the
            // body has been fetched.
            this.validateUri(httpResponse.finalUri, "final URI");
            return new ByteArrayInputStream(httpResponse.body);
        }

        public final void validateUri(URI uri, String name) {
            if (uriValidator != null && !uriValidator.isAllowed(uri, this.tagResponse)) {
                if (this.tagResponse.getReportingShouldSample()) {
                    eventSink.onEvent(
                            new VastTagBlockedEvent(loaderContext.requestContext, loaderContext.requestInfo, this.tagResponse, uri));
                }
                // A rejected request URI gives "initial URI failed validation: " followed by the
                // URI. The blocked event is sent before this, and only when sampling.
                throw new IllegalArgumentException(String.format("%s failed validation: %s", name, uri.toString()));
            }
        }
    }
}
