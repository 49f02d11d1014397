// Stand-in for the K analytics SDK's geo consent constants (an internal the first commit lacks): the two
// geo purposes GEOConsentManager answers for.
package com.k.basemanager.Privacy;

public final class GEOConsent {
    public enum Purpose {
        GEODATA, GEOMEDIA
    }
}
