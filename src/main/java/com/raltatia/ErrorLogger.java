/*
 * Declares logging hooks for exceptions with a message, plain messages, throwables and warnings.
 */
package com.raltatia;

import androidx.annotation.NonNull;

public interface ErrorLogger {
    void logException(@NonNull String s, @NonNull Exception exception);

    void logMessage(@NonNull String s);

    void logThrowable(Throwable throwable);

    void logWarning(String s);


}
