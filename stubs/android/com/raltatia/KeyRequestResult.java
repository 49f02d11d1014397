// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: the result of a
// deployment key request, sent by local broadcast.
package com.raltatia;

import android.content.Context;

import java.io.Serializable;

public final class KeyRequestResult implements Serializable {
    public final transient Context context;
    public final String deploymentKey;
    public final String apiKey;
    public final String payload;
    public final String extras;
    public final String attributes;
    public final String options;
    public String success = "false";

    public KeyRequestResult(Context context, String deploymentKey, String apiKey, String payload, String extras,
                            String attributes, String options) {
        this.context = context;
        this.deploymentKey = deploymentKey;
        this.apiKey = apiKey;
        this.payload = payload;
        this.extras = extras;
        this.attributes = attributes;
        this.options = options;
    }
}
