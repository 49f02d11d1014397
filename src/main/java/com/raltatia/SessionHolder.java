/*
 * Holds a session's config and listener, plus a worker thread field that the constructor leaves
 * unset.
 */
package com.raltatia;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class SessionHolder {
    public Thread worker;
    @Nullable public SdkListener listener;
    public SdkConfig config;

    public SessionHolder(@NonNull SdkConfig config, @NonNull SdkListener listener){
        this.config = config;
        this.listener = listener;
    }

}
