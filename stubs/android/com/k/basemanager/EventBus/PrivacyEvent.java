// Stand-in for the K analytics SDK's PrivacyEvent (an internal the first commit lacks): posted on the
// SDK's event bus when the global consent changes; "yes" when it is given, no value when it is not.
package com.k.basemanager.EventBus;

public class PrivacyEvent {
    public final String consent;

    public PrivacyEvent() {
        this(null);
    }

    public PrivacyEvent(String consent) {
        this.consent = consent;
    }
}
