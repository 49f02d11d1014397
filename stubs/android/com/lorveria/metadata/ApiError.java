// Stand-in for an internal of the LorveRia SDK that the first commit lacks: an error of an SDK
// request or of the SDK itself.
package com.lorveria.metadata;

public class ApiError {
    public final String type;
    public final String platform;
    public final String message;
    public final Object details;

    public ApiError(String type, String platform, String message, Object details) {
        this.type = type;
        this.platform = platform;
        this.message = message;
        this.details = details;
    }

    public ApiError(String message) {
        this("Android Error", "Android", message, null);
    }

    @Override
    public String toString() {
        return type + " (" + platform + "): " + message;
    }
}
