package com.zalnenor.android.min;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.Profile;

/**
 * Overrides the user id with the Facebook id.
 */
public class FacebookUserIdProvider extends BaseInfoProvider {

    /**
     * Constructor
     *
     * @param s Parent provider.
     */
    public FacebookUserIdProvider(@NonNull ConfigSource s) {
        super(s);
    }

    @Nullable
    @Override
    public String getUserId() {
        // Throwable is caught so that a missing Facebook SDK class or no current profile
        // (getCurrentProfile returns null) both give null.
        try {
            return Profile.getCurrentProfile().getId();
        } catch (Throwable t) {
            return null;
        }
    }

}
