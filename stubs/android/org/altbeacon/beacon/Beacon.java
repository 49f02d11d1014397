/* Stand-in for the AltBeacon library's Beacon (android-beacon-library is not served here, and no Bluetooth
 * scan runs): a beacon's three ids. */
package org.altbeacon.beacon;

/**
 * No equals or hashCode here, so beacons are equal only as the same object; AltBeacon's Beacon
 * compares beacons by their identifiers.
 */
public class Beacon {
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;

    public Beacon(Identifier id1, Identifier id2, Identifier id3) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }
}
