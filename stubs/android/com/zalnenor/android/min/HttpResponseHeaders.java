// Stand-in for the zalnenor ad SDK's HTTP header map, which the first commit lacks.
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpResponseHeaders {
    @NonNull public final Map<String, List<String>> values = new HashMap<>();
}
