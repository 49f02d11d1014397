/* Stand-in for the AATKit ad SDK's runtime configuration (the ad SDK is not here, and no ad
 * network is reached): consent settings given to AATKit.reconfigure, kept only. */
package com.taltator.addapptr;

public class AATKitRuntimeConfiguration {
    private boolean consentRequired;
    private SimpleConsent consent;

    public boolean isConsentRequired() { return consentRequired; }

    public void setConsentRequired(boolean consentRequired) { this.consentRequired = consentRequired; }

    public SimpleConsent getConsent() { return consent; }

    public void setConsent(SimpleConsent consent) { this.consent = consent; }
}
