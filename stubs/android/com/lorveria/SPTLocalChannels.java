// Stand-in for an internal of the LorveRia SDK that the first commit lacks: local channels.
package com.lorveria;

public final class SPTLocalChannels {
    public static final String BROADCAST_ACTION_KEY = "com.singlespot.broadcast.LOCAL_CHANNELS";

    /** Receives the local channels the user is in. */
    public interface Callback {
    }
}
