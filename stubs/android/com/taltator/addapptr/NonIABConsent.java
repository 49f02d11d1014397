/* Stand-in for the AATKit ad SDK's NonIABConsent (the ad SDK is not here, and no ad network is
 * reached): a consent state given without an IAB consent string. */
package com.taltator.addapptr;

public enum NonIABConsent {
    UNKNOWN
}
