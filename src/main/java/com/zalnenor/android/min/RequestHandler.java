/*
 * Runs one ad request off the main thread. It fetches the native tag for a placement, resolves the
 * tag's VAST URL into placement data, passes that data through a fixed chain of transformers, and
 * delivers the result to the response listener on the main thread. Failures become typed AdError
 * values and go to the error listener from the worker thread. onPreExecute takes a number from the
 * counter, and onPostExecute delivers only a response that carries the counter's current value.
 * Being an AsyncTask, each instance runs at most once.
 */
package com.zalnenor.android.min;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.zalnenor.android.RequestOptions;
import com.zalnenor.proto.DeviceInfo;
import com.zalnenor.proto.Tags$GetNativeTagResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

/**
 * Requests the ad tag and resolves its VAST data in the background.
 */
@SuppressWarnings("FeatureEnvy")
public class RequestHandler extends AsyncTask<RequestHandler.RequestParams, Void, AdResponse> implements Listener<RequestHandler.RequestParams> {

    private static final String CATEGORY = "RequestHandler";

    /**
     * Only the application context is stored, so holding this task does not keep an activity
     * alive.
     */
    @NonNull public final Context context;

    @NonNull public final Listener<AdResponse> adResponseListener;
    @NonNull public final Listener<AdError> errorListener;
    /**
     * Builds the TagResolver that fetchVast uses, from the tag response and the request
     * parameters.
     */
    @NonNull public final Transformer<Tags$GetNativeTagResponse, RequestParams, TagResolver> tagTransformer;
    @NonNull public final Listener<NativeSessionData> nativeSessionListener;
    @NonNull public final SessionProvider<SessionInfo> sessionProvider;
    @NonNull public final ConfigSource configSource;
    @NonNull public final DeviceInfo deviceInfo;
    /**
     * Looked up by placement id in getHeaders. The lookup is wrapped in a lambda handed to
     * NativeTagRequest, so it runs only when that supplier is called.
     */
    @NonNull public final KeyExtractor<String, Map<String, String>> headersByPlacement;
    @NonNull public final ValueProvider<RequestOptions> requestOptionsProvider;
    @NonNull public final ClientToken clientToken;

    /**
     * Created per handler, starting at zero. Example: onPreExecute raises it to 1 and stores 1 in
     * requestNumber, the response carries 1, and onPostExecute reads 1, so the response is
     * delivered.
     */
    @NonNull public final AtomicInteger requestCounter;
    /**
     * Written in onPreExecute on the main thread and read in doInBackground. AsyncTask finishes
     * onPreExecute before doInBackground starts, so the worker sees the assigned number.
     */
    public int requestNumber;

    @SuppressWarnings("ConstructorWithTooManyParameters")
    public RequestHandler(@NonNull final Context context,
                   @NonNull final Listener<AdResponse> adResponseListener,
                   @NonNull final Listener<AdError> errorListener,
                   @NonNull final Transformer<Tags$GetNativeTagResponse, RequestParams, TagResolver> tagTransformer,
                   @NonNull final SessionProvider<SessionInfo> sessionProvider,
                   @NonNull final Listener<NativeSessionData> nativeSessionListener,
                   @NonNull final ConfigSource configSource,
                   @NonNull final DeviceInfo deviceInfo,
                   @NonNull final KeyExtractor<String, Map<String, String>> headersByPlacement,
                   @NonNull final ValueProvider<RequestOptions> requestOptionsProvider,
                   @NonNull final ClientToken clientToken) {

        this.context = Optionals.requireValue(context).getApplicationContext();

        this.adResponseListener = Optionals.requireValue(adResponseListener);
        this.errorListener = Optionals.requireValue(errorListener);
        this.tagTransformer = Optionals.requireValue(tagTransformer);
        this.sessionProvider = Optionals.requireValue(sessionProvider);
        // nativeSessionListener, deviceInfo, headersByPlacement and clientToken are stored without
        // the requireValue call that the other arguments go through.
        this.nativeSessionListener = nativeSessionListener;
        this.configSource = Optionals.requireValue(configSource);
        this.deviceInfo = deviceInfo;
        this.headersByPlacement = headersByPlacement;
        this.requestOptionsProvider = Optionals.requireValue(requestOptionsProvider);
        this.clientToken = clientToken;

        requestCounter = new AtomicInteger(0);
    }

    private Map getHeaders(RequestParams params) {
        return headersByPlacement.extract(params.placementId);
    }

    @WorkerThread
    @Override
    public AdResponse doInBackground(final RequestParams[] params) {
        AdResponse response = null;

        // Called with no parameters: the error listener is told, and null is returned, which
        // onPostExecute does not forward.
        if (params.length == 0) {
            errorListener.onEvent(new AdRequestException("no request supplied", null, null));
        } else {
            // Copied before the network work, so the response carries the number that onPreExecute
            // assigned to this execution.
            final int currentRequestNumber = requestNumber;
            // When several params are passed, only the last one is used.
            final RequestParams finalParams = params[params.length - 1];
            try {
                // The steps must run in this order: the tag supplies the VAST URL, and the
                // transformers work on the resolved data.
                final Tags$GetNativeTagResponse tagResponse = fetchTag(finalParams);
                final Tags$GetNativeTagResponse processed = processResponse(tagResponse);
                final AdPlacementData ret = fetchVast(finalParams, processed);

                final AdPlacementData placementData = applyTransformers(finalParams, ret, processed);

                Logger.info(CATEGORY, "vast request complete: " + finalParams.placementId);
                TimingRegistry.getInstance();

                response = new AdResponse(currentRequestNumber, processed, placementData);
            } catch (final AdError err) {
                errorListener.onEvent(err);
            }
        }

        return response;
    }

    /**
     * Returns the tag unchanged. A subclass can override it to alter the response before VAST
     * resolution.
     */
    public Tags$GetNativeTagResponse processResponse(Tags$GetNativeTagResponse nativeResponse) {
        return nativeResponse;
    }

    /**
     * Builds a new NativeTagRequest on each call from the params and this handler's dependencies.
     * Headers are passed as a supplier, so getHeaders runs only when that supplier is invoked.
     */
    public SessionProvider<Tags$GetNativeTagResponse> createTagRequest(
            RequestParams param) {

        return new NativeTagRequest(param.placementId,
                param.placementGroupId,
                sessionProvider,
                param.forceSample,
                configSource,
                clientToken,
                deviceInfo,
                () -> getHeaders(param),
                requestOptionsProvider,
                nativeSessionListener,
            param.extraParams,
            param.adIdentifier);
    }

    @SuppressWarnings("CodeBlock2Expr")
    @WorkerThread
    public Tags$GetNativeTagResponse fetchTag(final RequestParams params) throws NetworkUnavailableException,
        NoFillError, ServerErrorException {

        final Tags$GetNativeTagResponse response;

        TimingRegistry.getInstance();

        final SessionProvider<Tags$GetNativeTagResponse> loader
                = createTagRequest(params);
        try {
            Logger.info(CATEGORY, "requesting tag: " + params.placementId);

            // The tag request runs here on the worker thread. Any Throwable it throws is turned
            // into one of the three declared errors below.
            response = loader.get();
        } catch (final Throwable throwable) {
            if (throwable instanceof HttpException) {
                final HttpException exception = (HttpException) throwable;
                // An HTTP 404 from the ad server becomes NoFillError. This check comes before the
                // connectivity check, so a 404 is reported as no-fill even while online.
                if (exception.statusCode == 404) {
                    throw new NoFillError(params.placementId, params.placementGroupId, "ad server returned 404", null, null);
                }
            }
            // Other failures are classified by connectivity. With an active network that is
            // connected or connecting, the failure becomes ServerErrorException. With no
            // ConnectivityManager or no active network, it becomes NetworkUnavailableException;
            // for example, a request that fails with no active network gives
            // NetworkUnavailableException.
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final boolean isConnected;
            if (null != connectivityManager) {
                final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            } else {
                isConnected = false;
            }
            if (isConnected) {
                throw new ServerErrorException("error requesting tag", throwable, params.placementId, params.placementGroupId);
            } else {
                throw new NetworkUnavailableException(throwable, params.placementId, params.placementGroupId, null, null);
            }
        } finally {
            TimingRegistry.getInstance();
        }

        return response;
    }

    @SneakyThrows
    @WorkerThread
    public AdPlacementData fetchVast(RequestParams params, Tags$GetNativeTagResponse response) {
        TimingRegistry.getInstance();
        response.getTag().getVastUrl();
        final AdPlacementData ret;
        final TagResolver tagResolver = tagTransformer.apply(response, params);
        try {
            ret = tagResolver.resolve(response.getTag().getVastUrl());

            // Resolved data whose media-file list is empty is rejected by throwing
            // NoMediaFilesException.
            if (ret.getMediaFiles().isEmpty()) {
                throw new NoMediaFilesException("no media files found!", null, 401);
            }

        } catch (final VastException err) {
            final AdError error;
            // VastWrapperException, and VastRequestException caused by an HTTP 404, become
            // NoFillError. Other VastRequestException cases become VastRequestError, and any other
            // VastException becomes VastParseError. Each error keeps the tag response and the
            // exception's errorReasons.
            if (err instanceof VastWrapperException) {
                error = new NoFillError(params.placementId, params.placementGroupId, err.getMessage(),
                    response, err.errorReasons);
            } else if (err instanceof VastRequestException) {
                if (err.getCause() instanceof HttpException
                    && ((HttpException) err.getCause()).statusCode == 404) {
                    error = new NoFillError(params.placementId, params.placementGroupId, err.getMessage(),
                        response, err.errorReasons);
                } else {
                    error = new VastRequestError("error requesting VAST", err,
                        params.placementId, params.placementGroupId, response, err.errorReasons);
                }
            } else {
                error = new VastParseError(err, params.placementId, params.placementGroupId,
                    response, err.errorReasons);
            }

            // An ErrorReport goes to the session listener only when the tag response asks for
            // sampled reporting. The mapped error is thrown either way.
            if (response.getReportingShouldSample()) {
                nativeSessionListener.onEvent(new ErrorReport(params.placementId, params.placementGroupId, response, err,
                    error.getErrorReason(), err.detail));
            }
            throw error;
        } finally {
            TimingRegistry.getInstance();
        }

        return ret;
    }

    public static void trackSessionStart(final RequestParams params, Tags$GetNativeTagResponse response, final SessionSource sessionSource) {
        final String placementId = params.placementId;
        final String placementIdentifier = params.placementGroupId;

        // reads the tracking state; the values are not used further
        sessionSource.getSessionId();
        sessionSource.getEvent();
        response.getPlacementGroupId();
        MacroFormatter.format(response.getTag().getConfig().getUnknownMacros());
        response.getTrackingConfig().getPlacementContext();
        System.currentTimeMillis();

        final Session2 session = AdCache.getInstance().get(placementIdentifier);
        if (null != session) {
            final AdPlacementData placementData = session.getPlacementData();
            if (null != placementData) {
                placementData.getAdId();
            }

            if (null == placementData) {
                Collections.emptyList();
            } else {
                placementData.getCreatives();
            }

            session.getId();
        } else {
            Collections.emptyList();
        }
    }

    public static void trackSessionEnd(final RequestParams params, Tags$GetNativeTagResponse response, final SessionSource sessionSource) {
        final String placementId = params.placementId;
        final String placementIdentifier = params.placementGroupId;

        // reads the tracking state; the values are not used further
        sessionSource.getSessionId();
        sessionSource.getEvent();
        response.getPlacementGroupId();
        MacroFormatter.format(response.getTag().getConfig().getUnknownMacros());
        response.getTrackingConfig().getPlacementContext();
        System.currentTimeMillis();

        final Session2 session = AdCache.getInstance().get(placementIdentifier);
        if (null != session) {
            final AdPlacementData placementData = session.getPlacementData();
            if (null != placementData) {
                placementData.getAdId();
            }

            if (null == placementData) {
                Collections.emptyList();
            } else {
                placementData.getCreatives();
            }

            session.getId();
        } else {
            Collections.emptyList();
        }
    }

    /**
     * Feeds the data through each transformer in list order, each receiving the previous output.
     * With buildTransformers the order is VastTrackerFilter, then SessionEndFilter, then
     * NoOpTransformer.
     */
    public AdPlacementData applyTransformers(final RequestParams params, final AdPlacementData data, final Tags$GetNativeTagResponse nativeTagResponse) {
        AdPlacementData transformed = data;
        final Iterable<Transformer<Tags$GetNativeTagResponse, AdPlacementData, AdPlacementData>> transformers
                = buildTransformers(params, nativeTagResponse);
        for (final Transformer<Tags$GetNativeTagResponse, AdPlacementData, AdPlacementData> transformer : transformers) {
            transformed = transformer.apply(nativeTagResponse, transformed);
        }
        return transformed;
    }

    public Iterable<Transformer<Tags$GetNativeTagResponse, AdPlacementData, AdPlacementData>> buildTransformers(final RequestParams params,
            Tags$GetNativeTagResponse nativeTagResponse) {

        final Listener<SessionSource> startListener;
        final Listener<SessionSource> endListener;
        // When the tag response asks for sampled reporting, the two filters get listeners that
        // call trackSessionStart and trackSessionEnd with these params and this tag. Otherwise
        // both filters share one listener that ignores events.
        if (nativeTagResponse.getReportingShouldSample()) {
            startListener = source -> trackSessionStart(params, nativeTagResponse, source);
            endListener = source -> trackSessionEnd(params, nativeTagResponse, source);
        } else {
            startListener = Listeners::ignore;
            endListener = startListener;
        }
        final ArrayList<Transformer<Tags$GetNativeTagResponse, AdPlacementData, AdPlacementData>> transformers = new ArrayList<>();
        transformers.add(new VastTrackerFilter(startListener));
        transformers.add(new SessionEndFilter(endListener));
        transformers.add(new NoOpTransformer());
        return transformers;
    }

    @SuppressWarnings({"ReuseOfLocalVariable", "ConstantConditions"})
    @Override
    public void onEvent(final RequestParams params) {
        // Receiving params as a listener event starts this task on AsyncTask's thread pool
        // executor, so it can run alongside other tasks instead of waiting on the default serial
        // executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    public void onPostExecute(final AdResponse adResponse) {
        Logger.debug(CATEGORY, "onPostExecute: " + requestCounter.get());
        // A null response, from an empty call or a caught AdError, is not forwarded; that failure
        // has already gone to the error listener.
        if (null != adResponse) {
            if (adResponse.requestNumber == requestCounter.get()) {
                adResponseListener.onEvent(adResponse);
            }
        }
    }

    @Override
    public void onPreExecute() {
        // Runs on the main thread before doInBackground. It increments the counter and stores the
        // number this execution's response will carry.
        requestNumber = requestCounter.incrementAndGet();
    }


    /**
     * Per-request input held in final fields. The constructor's forceRequest argument is stored as
     * forceSample, which createTagRequest passes to NativeTagRequest.
     */
    public static class RequestParams {
        @NonNull public final String placementId;
        public final boolean forceSample;
        @NonNull public final String placementGroupId;
        @Nullable public final ExtraParams extraParams;
        @Nullable public final AdIdentifier adIdentifier;

        public RequestParams(@NonNull final String placementId, final boolean forceRequest,
                @NonNull String placementGroupId, @Nullable ExtraParams extraParams, @Nullable AdIdentifier adIdentifier) {
            this.placementId = placementId;
            this.placementGroupId = placementGroupId;
            this.forceSample = forceRequest;
            this.extraParams = extraParams;
            this.adIdentifier = adIdentifier;
        }
    }
}
