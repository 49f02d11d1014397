/*
 * Request kinds with fixed integer codes: getValue returns the declared code, so MARKER gives 102
 * rather than its ordinal 5.
 */
package com.veltania.gasnow.entities;

public enum RequestType {

    NOT_DEFINED(0),
    CONFIGURATION(1),
    PLACE(2),
    STATION(3),
    ATM(4),
    MARKER(102),
    MARKER_PHOTO(103);

    private final int value;

    RequestType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
