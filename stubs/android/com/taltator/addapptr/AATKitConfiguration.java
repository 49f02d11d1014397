/* Stand-in for the AATKit ad SDK's start configuration (the ad SDK is not here, and no ad network
 * is reached): the application, the delegate and the consent settings, kept only. */
package com.taltator.addapptr;

import android.app.Application;

public class AATKitConfiguration {
    final Application application;
    private AATKit.Delegate delegate;
    private boolean consentRequired;
    private boolean useGeoLocation;
    private boolean useDebugShake = true;
    private SimpleConsent consent;

    public AATKitConfiguration(Application application) { this.application = application; }

    public AATKit.Delegate getDelegate() { return delegate; }

    public void setDelegate(AATKit.Delegate delegate) { this.delegate = delegate; }

    public boolean isConsentRequired() { return consentRequired; }

    public void setConsentRequired(boolean consentRequired) { this.consentRequired = consentRequired; }

    public boolean isUseGeoLocation() { return useGeoLocation; }

    public void setUseGeoLocation(boolean useGeoLocation) { this.useGeoLocation = useGeoLocation; }

    public boolean isUseDebugShake() { return useDebugShake; }

    public void setUseDebugShake(boolean useDebugShake) { this.useDebugShake = useDebugShake; }

    public SimpleConsent getConsent() { return consent; }

    public void setConsent(SimpleConsent consent) { this.consent = consent; }
}
