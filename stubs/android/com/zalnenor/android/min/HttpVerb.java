// Stand-in for the zalnenor ad SDK's HTTP method, which the first commit lacks.
package com.zalnenor.android.min;

public enum HttpVerb {
    GET, POST
}
