/*
 * Immutable pair of a session phase and an enabled flag, exposed through SessionInfo. The nested
 * Builder starts at IDLE and disabled and has a setter only for the phase.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SessionState implements SessionInfo {
  @NonNull
  public final SessionPhase state;

  public final boolean enabled;

  public SessionState(@NonNull SessionPhase state, boolean enabled) {
    this.state = state;
    this.enabled = enabled;
  }

  @NonNull
  @Override
  public SessionPhase getState() {
    return state;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  public static class Builder {
    public SessionPhase state = SessionPhase.IDLE;
    /**
     * With no setter, enabled stays false unless this public field is assigned directly before
     * build.
     */
    public boolean enabled = false;

    public Builder() {
      this(null);
    }

    public Builder(@Nullable SessionInfo infoOrNull) {

    }

    public Builder setState(SessionPhase state) {
      this.state = state;
      return this;
    }

    public SessionState build() {
      return new SessionState(state, enabled);
    }
  }
}
