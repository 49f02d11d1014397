/*
 * Supplies the fixed name CACHEBUSTING and a new random integer from 0 to 99999999 on each call.
 */
package com.zalnenor.android.min;

import androidx.annotation.NonNull;

public class CacheBuster implements ValueProvider2 {
    @NonNull
    @Override
    public String getText() {
       return "CACHEBUSTING";
    }

    @Override
    public String getOptionalText() {
        return String.valueOf((int)(Math.random() * 100000000));
    }
}
