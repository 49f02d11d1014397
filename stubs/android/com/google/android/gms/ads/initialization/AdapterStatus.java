/* Stand-in for AdMob's AdapterStatus (play-services-ads needs the Play services app and the ad
 * network, neither of which is here): one mediation adapter's state (the stand-in has no
 * adapters). */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    enum State { NOT_READY, READY }

    String getDescription();

    State getInitializationState();
}
