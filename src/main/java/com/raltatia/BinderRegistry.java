/*
 * Holds IBinder objects keyed by BinderType in a concurrent map and offers typed lookups. Each
 * getter returns null when the key is absent or the stored binder is not of the expected class.
 */
package com.raltatia;

import android.os.IBinder;

import com.raltatia.sdk.ui.binder.BinderType;

import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public final class BinderRegistry {

    public ConcurrentHashMap<BinderType, IBinder> binders =
            new ConcurrentHashMap<BinderType, IBinder>();

    @Nullable()
    public final ResultBinder<JobResult> getJobResultBinder() {
        IBinder binder = binders.get(BinderType.JOB_RESULT);
        return (ResultBinder) (binder instanceof ResultBinder ? binder : null);
    }

    @Nullable()
    public final VideoBinder getVideoBinder() {
        IBinder binder = binders.get(BinderType.VIDEO);
        return (VideoBinder) (binder instanceof VideoBinder ? binder : null);

    }
}
