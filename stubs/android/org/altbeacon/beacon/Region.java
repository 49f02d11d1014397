/* Stand-in for the AltBeacon library's Region (android-beacon-library is not served here, and no Bluetooth
 * scan runs): a named set of beacons by their first id. */
package org.altbeacon.beacon;

/**
 * Regions here are equal only as the same object, while AltBeacon's Region compares regions by
 * unique id.
 */
public class Region {
    private final String uniqueId;
    private final Identifier id1;

    public Region(String uniqueId, Identifier id1) {
        this.uniqueId = uniqueId;
        this.id1 = id1;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Identifier getId1() {
        return id1;
    }
}
