/* Stand-in for Huq's HISourceKit (a location-data SDK that reports to Huq's servers, which are not
 * here): starting and stopping recording do nothing; nothing is recorded or sent. */
package io.huq.sourcekit;

import android.content.Context;

public class HISourceKit {
    private static final HISourceKit INSTANCE = new HISourceKit();

    private HISourceKit() {}

    public static HISourceKit getInstance() { return INSTANCE; }

    public void recordWithAPIKey(String apiKey, Context context) {}

    public void stopRecording() {}
}
