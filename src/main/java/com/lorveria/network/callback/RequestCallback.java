package com.lorveria.network.callback;

import com.lorveria.metadata.ApiError;

/**
 * Callback delegate passed when requesting via NetworkManager
 */
public interface RequestCallback {

    /**
     * Called when request is completed without error
     *
     * @param returnJSON response body
     */
    void onSuccess(Object returnJSON);

    /**
     * Called when the request fails or is not sent
     *
     * @param apiError raised error, may be null
     */
    void onError(ApiError apiError);

    /**
     * Called when request is cancelled before being sent (no suitable connection)
     */
    void onCancelled();
}
