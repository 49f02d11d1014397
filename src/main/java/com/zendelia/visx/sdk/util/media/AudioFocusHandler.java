/*
 * Releases the app's audio focus, using the stored request object on Android O and later, or the
 * listener-based call before O; the request is supplied from outside through focusRequest.
 */
package com.zendelia.visx.sdk.util.media;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

public class AudioFocusHandler {

    public AudioFocusRequest focusRequest;
    public Context context;

    public AudioFocusHandler(Context context) {
        this.context = context;
    }

    /**
     * Clearing focusRequest makes a repeat call on O or later a no-op; before O the field is
     * ignored.
     */
    public void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                getAudioManager().abandonAudioFocusRequest(focusRequest);
                focusRequest = null;
            }
        } else {
            getAudioManager().abandonAudioFocus(null);
        }
    }

    public final AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
