/*
 * A source URL paired with a second value; it counts as valid only when both the inherited url and
 * secondaryValue are non-null and non-empty.
 */
package com.raltatia;

import android.text.TextUtils;

public final class SourceUrlPair extends SourceUrl {

    public String secondaryValue;

    public SourceUrlPair(String primaryValue, String secondaryValue) {
        super(primaryValue);
        this.secondaryValue = secondaryValue;
    }

    @Override
    public final boolean isValid() {
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(secondaryValue);
    }

}
