/*
 * Lists the device platforms and gives each one its ordinal as its number: NOT_DEFINED 0, ANDROID
 * 1, IOS 2, WINDOWS 3.
 */
package com.veltania.adnow.entities;

public enum DevicePlatform implements EnumValue<DevicePlatform> {
    NOT_DEFINED,
    ANDROID,
    IOS,
    WINDOWS;

    @Override
    public int getValue() {
        return ordinal();
    }

    @Override
    public DevicePlatform[] getValues() {
        return values();
    }
}
