// Stand-in for the Facebook SDK's signed-in profile, which is not rebuilt here: nobody is signed in.
package com.facebook;

import androidx.annotation.Nullable;

public final class Profile {
    private final String id;

    private Profile(String id) {
        this.id = id;
    }

    /** The signed-in profile; none here. */
    @Nullable
    public static Profile getCurrentProfile() {
        return null;
    }

    public String getId() {
        return id;
    }
}
