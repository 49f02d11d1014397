/*
 * Activates the Open Measurement SDK and loads its JavaScript once for any number of concurrent
 * requesters, queueing their listeners in pendingCallbacks. Only an activate call made while no
 * load is in flight starts work. Later calls just queue their listeners, which are answered when
 * onActivationResult drains the queue with the shared config or error. A process-wide instance is
 * available through getInstance.
 */
package com.zalnenor.android.min;

import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.iab.omid.library.feedad.Omid;
import com.iab.omid.library.feedad.adsession.Partner;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

public class OmidSessionManager {

    @NonNull public final Deque<Listener<Result<PartnerConfig>>> pendingCallbacks;
    @NonNull public final OmidJsLoader omidLoader;
    /**
     * True from the start of a load until onActivationResult runs, which prevents a second load
     * from starting while one is in flight.
     */
    public boolean activating;

    public OmidSessionManager() {
        pendingCallbacks = new ArrayDeque<>();
        omidLoader = new OmidJsLoader();
    }

    // activates OMID and loads the OMID js, reusing a cached result for the same uri
    @MainThread
    public void activate(@NonNull Context ctx,
                         @NonNull URI uri,
                         @NonNull Listener<Result<PartnerConfig>> onResult) {
        // The listener is queued before any branch is taken, so even a synchronous cache hit or
        // activation failure below delivers to it.
        pendingCallbacks.add(onResult);
        if (!activating) {
            activating = true;
            Listener<Result<PartnerConfig>> callback = this::onActivationResult;
            // A cached successful result is reused only when the URI hash matches, and it is then
            // delivered synchronously.
            if (omidLoader.loadResult != null && omidLoader.loadResult.error == null
                    && uri.hashCode() == omidLoader.uriHash) {
                callback.accept(omidLoader.loadResult);
            } else {
                Partner partner;
                try {
                    Omid.activate(ctx.getApplicationContext());
                    partner = Partner.createPartner("AdNetwork", "1.4.12");
                } catch (IllegalArgumentException | IllegalStateException e) {
                    // Activation errors go through the same path, which clears activating and
                    // fails every queued listener.
                    callback.accept(new Result<>(e));
                    return;
                }
                omidLoader.load(partner, uri, callback);
            }
        }
    }

    public final void onActivationResult(Result<PartnerConfig> result) {
        Objects.toString(result);
        activating = false;
        if (result.error != null) {
            failPending(result.error);
        } else if (result.value == null) {
            failPending(new IllegalStateException("OMID Sdk result is null"));
        } else {
            PartnerConfig cfg = result.value;
            // Listeners are served in the order they were queued, and each receives a new Result
            // wrapping the same PartnerConfig.
            while (!pendingCallbacks.isEmpty()) {
                pendingCallbacks.pop().accept(new Result<>(cfg));
            }
        }
    }

    public final void failPending(@NonNull Throwable t) {
        while (!pendingCallbacks.isEmpty()) {
            pendingCallbacks.pop().accept(new Result<>(t));
        }
    }

    public static OmidSessionManager instance;

    @NonNull public static OmidSessionManager getInstance() {
        if (instance == null) {
            instance = new OmidSessionManager();
        }
        return instance;
    }
}
