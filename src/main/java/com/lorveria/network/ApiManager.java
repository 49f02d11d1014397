/*
 * Wraps a shared NetworkManager so callers can start device, consent, report, channel, area and
 * data-ingest requests without blocking. The threaded methods start a new thread that may wait on
 * a one-permit fair semaphore. Single requests are then posted to the main looper, while an ingest
 * batch runs its uploads on that thread. The permit is held until the request's callback fires and
 * is released there, so requests sharing a semaphore run one after another. requestSemaphore
 * serializes only postDevice, while dataSemaphore is shared by the channel fetch, the area lookup
 * and the batched ingest of locations, visits and traces. Error, beacon and location posts go
 * straight to the client on the caller's thread.
 */
package com.lorveria.network;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.lorveria.events.EventManager;
import com.lorveria.helper.LogManager;
import com.lorveria.metadata.ApiError;
import com.lorveria.metadata.DataReportManager;
import com.lorveria.metadata.MetadataReporter;
import com.lorveria.network.NetworkManagerHelper.DataIngestType;
import com.lorveria.network.NetworkManagerHelper.HTTPRequestType;
import com.lorveria.network.callback.NetworkListener;
import com.lorveria.network.callback.ReportListener;
import com.lorveria.network.callback.RequestCallback;

import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Launches requests as background tasks, optionally serialized by semaphores.
 */
public class ApiManager {
    /**
     * Static, so every ApiManager instance uses the client built by the most recently constructed
     * one.
     */
    private static NetworkManager networkClient;

    /**
     * One permit, fair: postDevice calls queue in arrival order, and each waits until the previous
     * device request's callback has released the permit.
     */
    private final Semaphore requestSemaphore = new Semaphore(1, true);
    /**
     * Shared by flushInBackground, flushLocationInBackground and sendDataIngest, so a channel
     * fetch, an area lookup and an ingest batch run one at a time; the permit is released only
     * from their completion paths.
     */
    private final Semaphore dataSemaphore = new Semaphore(1, true);

    /**
     * Builds a MetadataReporter for the context and hands it, with the app credentials, to a new
     * NetworkManager that replaces the static client.
     */
    public ApiManager(Context context, String appGuid, String token, String deviceId) {
        MetadataReporter metadataManager = new MetadataReporter(context);
        networkClient = new NetworkManager(appGuid, token, deviceId, metadataManager);
    }

    /**
     * @return MetadataReporter
     */
    public MetadataReporter getMetadata() {
        return this.networkClient.getErrorReporter();
    }

    /**
     * Send a device request.
     */
    public void postDevice(@NonNull Context context, JSONObject deviceParams, NetworkListener networkListener) {
        // The only dispatch that passes requestSemaphore; the other dispatches pass null, so they
        // are not serialized against each other.
        dispatchRequest(context, HTTPRequestType.PostDevice, deviceParams, null, requestSemaphore, networkListener);
    }

    /**
     * Send a consent request.
     */
    public void postConsent(@NonNull Context context, JSONObject deviceParams, NetworkListener networkListener) {
        dispatchRequest(context, HTTPRequestType.PostConsent, deviceParams, null, null, networkListener);
    }

    /**
     * Send a consents request, or a consent request by consentId.
     */
    public void postConsents(@NonNull Context context, JSONObject consentParams, String[] consentId, boolean isConsentsRequest, NetworkListener networkListener) {
        // A true isConsentsRequest selects PostConsents; otherwise PostConsentWithId is used and
        // consentId is passed on with it.
        HTTPRequestType requestType = isConsentsRequest ? HTTPRequestType.PostConsents : HTTPRequestType.PostConsentWithId;
        dispatchRequest(context, requestType, consentParams, consentId, null, networkListener);
    }

    /**
     * Send error to the server.
     */
    public void postErrors(Context context, JSONObject savedErrors, RequestCallback requestListener) {
        // Goes straight to the client on the caller's thread, with no background thread or
        // semaphore.
        networkClient.sendData(context, savedErrors, DataIngestType.errors, requestListener);
    }

    /**
     * Send a data report to the server.
     */
    public void sendDataReport(@NonNull Context context, JSONObject dataReport, NetworkListener networkListener) {
        dispatchRequest(context, HTTPRequestType.DataReport, dataReport, null, null, networkListener);
    }

    /**
     * Send beacons to the server.
     */
    public void sendBeacons(Context context, JSONObject packet, RequestCallback requestListener) {
        this.networkClient.sendBeacons(context, packet, requestListener);
    }

    /**
     * Launch a background request.
     */
    private void dispatchRequest(@NonNull Context context, HTTPRequestType requestType, JSONObject parameters, String[] consentIds, Semaphore requestSemaphore, NetworkListener networkListener) {
        // The new thread may block on the semaphore, so the caller returns at once.
        new Thread(() -> acquireAndDispatch(requestSemaphore, context, requestType, parameters, consentIds, networkListener)).start();
    }

    /**
     * A null semaphore skips waiting. The permit taken here is not released here: it stays held
     * until executeRequest's callback releases it, which keeps the next queued request waiting for
     * the whole round trip.
     */
    private void acquireAndDispatch(Semaphore semaphore, Context context, HTTPRequestType requestType, JSONObject parameters, String[] consentIds, NetworkListener networkListener) {
        if (semaphore != null) {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Posts to the main looper, so sendRequest starts on the main thread whichever thread
        // acquired the permit.
        new Handler(context.getMainLooper()).post(() -> executeRequest(context, requestType, parameters, consentIds, networkListener, semaphore));

    }

    private void executeRequest(Context context, HTTPRequestType requestType, JSONObject parameters, String[] consentIds, NetworkListener networkListener, Semaphore semaphore) {
        // Each callback path ends by releasing the semaphore once, when one was passed.
        networkClient.sendRequest(context, requestType, parameters, consentIds, new RequestCallback() {

            @Override
            public void onSuccess(Object response) {
                // Only a JSONObject reaches onData; any other response, including null, is turned
                // into an error.
                if (response instanceof JSONObject) {
                    networkListener.onData(context, (JSONObject) response);
                } else {
                    // Calls this callback's own onError, which notifies onFailure and releases the
                    // semaphore; the return stops a second release below.
                    onError(new ApiError("ApiManager" + requestType + " invalid JSON format"));
                    return;
                }

                if (semaphore != null) semaphore.release();
            }

            @Override
            public void onCancelled() {
                // A cancelled request is reported to the listener as onComplete, not as a failure.
                networkListener.onComplete(context);
                if (semaphore != null) semaphore.release();
            }

            @Override
            public void onError(ApiError apiError) {
                networkListener.onFailure(context, apiError);
                if (semaphore != null) semaphore.release();
            }
        });
    }

    /**
     * Post data with a callback.
     */
    public void postWithCallback(Context context, JSONObject data, RequestCallback requestCallback) {
        // Calls the client directly on the caller's thread, with no semaphore.
        this.networkClient.sendLocationRequest(context, data, requestCallback);
    }

    /**
     * Fetch the local channel in the background, serialized on the data semaphore.
     */
    public void flushInBackground(Context context, NetworkListener networkListener) {
        // The thread waits on dataSemaphore, so a fetch queues behind any running area lookup or
        // ingest batch.
        new Thread(() -> acquireAndFlush(context, networkListener)).start();
    }

    /**
     * Look up areas for the given coordinates in the background, serialized on the data semaphore.
     */
    public void flushLocationInBackground(Context context, double latitude, double longitude, NetworkListener networkListener) {
        // Uses the same dataSemaphore as flushInBackground and sendDataIngest, so the lookup waits
        // for any of them still in progress.
        new Thread(() -> acquireAndSendLocation(context, latitude, longitude, networkListener)).start();
    }

    private void acquireAndFlush(Context context, NetworkListener networkListener) {
        try {
            this.dataSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // As in acquireAndDispatch, the permit is handed over to the callback in flushPendingData
        // rather than released here.
        new Handler(context.getMainLooper()).post(() -> this.flushPendingData(context, networkListener));
    }

    private void acquireAndSendLocation(Context context, double latitude, double longitude, NetworkListener networkListener) {
        try {
            this.dataSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new Handler(context.getMainLooper()).post(() -> this.sendPendingLocation(context, latitude, longitude, networkListener));
    }

    private void flushPendingData(Context context, NetworkListener networkListener) {
        // Releases dataSemaphore on success, cancel and error alike; only a JSONObject success is
        // forwarded, while cancel and error give the listener no call.
        this.networkClient.fetchLocalChannel(context, new RequestCallback() {
            @Override
            public void onCancelled() {dataSemaphore.release();}

            @Override
            public void onSuccess(Object response) {
                if (response instanceof JSONObject) {
                    networkListener.onData(context, (JSONObject) response);
                }
                dataSemaphore.release();
            }

            @Override
            public void onError(ApiError apiError) {dataSemaphore.release();}
        });
    }

    private void sendPendingLocation(Context context, double latitude, double longitude, NetworkListener networkListener) {
        // Same release pattern as flushPendingData: every outcome frees dataSemaphore, and only a
        // JSONObject response reaches onData.
        this.networkClient.findAreas(context, latitude, longitude, new RequestCallback() {
            @Override
            public void onCancelled() {
                dataSemaphore.release();
            }

            @Override
            public void onSuccess(Object response) {
                if (response instanceof JSONObject) {
                    networkListener.onData(context, (JSONObject) response);
                }
                dataSemaphore.release();
            }

            @Override
            public void onError(ApiError apiError) {
                dataSemaphore.release();
            }
        });
    }

    /**
     * Launch a background data ingest upload request.
     */
    public void sendDataIngest(Context context, EventManager.CompletionListener eventListener, JSONObject locations, JSONObject visits, JSONObject traces, ReportListener reportListener, NetworkListener networkListener) {
        // Runs the whole batch on one new thread, because ingestAll waits for each upload in turn.
        new Thread(() -> this.ingestAll(locations, context, reportListener, visits, traces, networkListener, eventListener)).start();
    }

    /**
     * Holds dataSemaphore for the whole batch and uploads each non-null payload in the order
     * locations, visits, traces, waiting for each result before the next. True counts as success,
     * false (no connection) as error, and null (server error) as neither. Example: locations
     * succeed, visits return null, traces is null: total 2, success 1, error 0, so neither
     * listener branch in onIngestComplete fires. With all three null, every count is 0, so it
     * reports success.
     */
    private void ingestAll(JSONObject locations, Context context, ReportListener reportListener, JSONObject visits,
                           JSONObject traces, NetworkListener networkListener, EventManager.CompletionListener eventListener) {
        try {
            dataSemaphore.acquire();
        } catch (InterruptedException e) {
            LogManager.logIfInternalEnabled("ApiManager", "    - not get semaphore : " + e, LogManager.Level.DEBUG);
        }

        int totalCount = 0;
        int successCount = 0;
        int errorCount = 0;
        // Boxed, since postEventReport returns null for an outcome that is neither success nor no
        // connection.
        Boolean isOK;

        if (locations != null) {
            totalCount++;
            isOK = postEventReport(context, locations, DataReportManager.ReportEventType.locations, "locations", reportListener);
            if (isOK != null && isOK) {
                successCount++;
            } else if (isOK != null)  errorCount++;
        }

        if (visits != null) {
            totalCount++;
            isOK = postEventReport(context, visits, DataReportManager.ReportEventType.visits, "visits", reportListener);
            if (isOK != null && isOK) {
                successCount++;
            } else if (isOK != null)  errorCount++;
        }

        if (traces != null) {
            totalCount++;
            isOK = postEventReport(context, traces, DataReportManager.ReportEventType.traces, "traces", reportListener);
            if (isOK != null && isOK) {
                successCount++;
            } else if (isOK != null)  errorCount++;
        }

        // onIngestComplete releases the permit acquired at the top of this method.
        onIngestComplete(context, totalCount == successCount, totalCount == errorCount, networkListener, eventListener);
    }

    /**
     * Starts the upload through result.runAndAwait and maps the string it returns: the success
     * marker to true, the no-connection marker to false, and null or any other text to null.
     */
    private Boolean postEventReport(Context context, JSONObject locations, DataReportManager.ReportEventType reportEventType, String tracker, ReportListener reportListener) {
        BlockingResult<String> result = new BlockingResult<>();
        String stringEventResult =  result.runAndAwait(() -> logAndPostEvent(tracker, context, locations, reportEventType, result, reportListener));

        if (stringEventResult != null) {
            if (stringEventResult.equals("SF_SUCCESS_STRING")) {
                return true;
            } else if (stringEventResult.equals("SF_NO_CONNECTION_STRING")) {
                return false;
            }
        }
        return null;
    }

    private void logAndPostEvent(String tracker, Context context, JSONObject locations, DataReportManager.ReportEventType reportEventType, BlockingResult result, ReportListener reportListener) {
        LogManager.logIfInternalEnabled("ApiManager", "- post " + tracker, LogManager.Level.DEBUG);
        postEventToNetwork(context, locations, reportEventType, result, reportListener);
    }

    /**
     * Translates the report type to the matching ingest type; any other constant throws before
     * anything is sent. The callback notifies reportListener first, then stores a marker on
     * result: the success marker on success, the no-connection marker on cancel, null on error.
     */
    private void postEventToNetwork(Context context, JSONObject jsonToSend, DataReportManager.ReportEventType reportEventType, BlockingResult<String> result, ReportListener reportListener) {
        DataIngestType dataIngestType;
        switch (reportEventType) {
            case locations:
                dataIngestType = DataIngestType.locations;
                break;
            case visits:
                dataIngestType = DataIngestType.visits;
                break;
            case traces:
                dataIngestType = DataIngestType.traces;
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + reportEventType);
        }
        networkClient.sendData(context, jsonToSend, dataIngestType, new RequestCallback() {
            @Override
            public void onSuccess(Object response) {
                reportListener.onEventReported(reportEventType);
                result.setResult("SF_SUCCESS_STRING");
            }

            @Override
            public void onCancelled() {
                reportListener.onCompleted();
                result.setResult("SF_NO_CONNECTION_STRING");
            }

            @Override
            public void onError(ApiError apiError) {
                reportListener.onError(apiError);
                result.setResult(null);
            }
        });
    }

    /**
     * Like postWithCallback, calls the client directly with no thread or semaphore; endpoint is
     * passed through unchanged.
     */
    public void postToEndpoint(Context context, JSONObject jsonToSend, String endpoint, RequestCallback requestCallback) {
        networkClient.sendLocationRequestById(context, jsonToSend, endpoint, requestCallback);
    }

    /**
     * Success takes precedence, and onData then receives a null JSONObject. Mixed outcomes notify
     * networkListener of nothing. eventListener is notified in every case, and the data permit is
     * released last, so the next queued data task starts only after both listeners have run.
     */
    private void onIngestComplete(Context context, boolean success, boolean isFailed, NetworkListener networkListener, EventManager.CompletionListener eventListener) {
        //Ingest completed. Success when every post succeeded, failed when every post found no connection
        LogManager.logIfInternalEnabled("ApiManager", "Visits & locs Sent to SF -> success: " + success, LogManager.Level.DEBUG);
        if (success) {
            networkListener.onData(context, (JSONObject) null);
        } else if (isFailed) {
            networkListener.onComplete(context);
        }
        eventListener.onComplete();
        dataSemaphore.release();
    }
}
