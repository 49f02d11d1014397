/*
 * Callback contract for asynchronous jobs that hand back one typed result.
 */
package com.veltania.adnow.utilities;

/**
 * Receives the result of an asynchronous job, with the exception that ended it (null on success).
 */
public interface CompletionObjectListener<T> {
    void onComplete(T object, Exception exception);
}
