/* Stand-in for the AATKit ad SDK's SimpleConsent (the ad SDK is not here, and no ad network is
 * reached): consent as a single NonIABConsent state. */
package com.taltator.addapptr;

public class SimpleConsent {
    private final NonIABConsent consent;

    public SimpleConsent(NonIABConsent consent) { this.consent = consent; }
}
