/* Stand-in for AdMob's InitializationStatus (play-services-ads needs the Play services app and the
 * ad network, neither of which is here): the state of each mediation adapter by name. */
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
