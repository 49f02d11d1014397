/*
 * Lists the ad formats and reports each one's number as its ordinal: SMALL 0, BIG 1, BAND 2,
 * SPLASH 3.
 */
package com.veltania.adnow.entities;

/**
 * The ordinal is part of ad cache keys, so constants are only ever added at the end.
 */
public enum AdFormat implements EnumValue<AdFormat> {
    SMALL,
    BIG,
    BAND,
    SPLASH;

    @Override
    public int getValue() {
        return ordinal();
    }

    @Override
    public AdFormat[] getValues() {
        return values();
    }
}
