/* Stand-in for AdMob's RewardItem (play-services-ads needs the Play services app and the ad network,
 * neither of which is here): the type and amount of a rewarded ad's reward. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
