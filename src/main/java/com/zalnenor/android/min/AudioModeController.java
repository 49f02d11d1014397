/*
 * Tracks whether ads play audible or muted as an observable state. The state starts UNINITIALIZED
 * and is updated from the audio mode in each ad response's tag configuration.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import com.zalnenor.proto.AudioMode;

public class AudioModeController extends Observer2<AudioModeController.AudioState> {

  public enum AudioState {
    UNINITIALIZED, AUDIBLE, MUTED;
    public boolean isAudible() {
      return this == AUDIBLE;
    }
  }

  /**
   * Retain modes only decide the state while it is still UNINITIALIZED; after that they, like any
   * unlisted mode, leave it unchanged. Example: state MUTED with AudioModeRetainAudible stays
   * MUTED, while AudioModeAudible switches it to AUDIBLE.
   */
  public synchronized void updateAudioMode(@NonNull AdResponse adResponse) {
    AudioMode audioMode = adResponse.getTagResponse().getTag().getConfig().getAudioMode();
    final boolean uninitialized = state.get() == AudioState.UNINITIALIZED;
    if (audioMode == AudioMode.AudioModeAudible
            || (audioMode == AudioMode.AudioModeRetainAudible && uninitialized)) {
      setState(AudioState.AUDIBLE);
    } else if (audioMode == AudioMode.AudioModeMuted
            || (audioMode == AudioMode.AudioModeRetainMuted && uninitialized)) {
      setState(AudioState.MUTED);
    }

  }

  public AudioModeController() {
    super(AudioState.UNINITIALIZED);
  }

  @Override
  public void setState(AudioState audioState) {
    super.setState(audioState);
  }
}
