/*
 * Builds a URI from a target string and a macro mode, throwing URISyntaxException on failure.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.net.URI;
import java.net.URISyntaxException;

public interface UriFactory {
    @NonNull URI buildUri(@NonNull String target, @NonNull MacroMode mode) throws URISyntaxException;
}
