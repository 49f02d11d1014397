/* Stand-in for the AltBeacon library's Identifier (android-beacon-library is not served here): one part of
 * a beacon's id, as text (a UUID or a number). */
package org.altbeacon.beacon;

import java.util.UUID;

/**
 * parse accepts any text and equals is not overridden, unlike AltBeacon's Identifier, which
 * rejects unparseable text and compares identifiers by value.
 */
public class Identifier {
    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    public static Identifier parse(String value) {
        return new Identifier(value);
    }

    public UUID toUuid() {
        return UUID.fromString(value);
    }

    public int toInt() {
        return Integer.parseInt(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
