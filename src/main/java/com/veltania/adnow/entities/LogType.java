/*
 * Log kinds valued by position (NOT_DEFINED 0, IMPRESSION 1, CLICK 2), so reordering them changes
 * their values.
 */
package com.veltania.adnow.entities;

public enum LogType implements EnumValue<LogType> {
    NOT_DEFINED,
    IMPRESSION,
    CLICK;

    @Override
    public int getValue() {
        return ordinal();
    }

    @Override
    public LogType[] getValues() {
        return values();
    }
}
