/* Stand-in for the AATKit ad SDK's AATKitReward (the ad SDK is not here, and no ad network is
 * reached): a rewarded ad's reward name and value (never earned here). */
package com.taltator.addapptr;

public class AATKitReward {
    private final String name;
    private final String value;

    public AATKitReward(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
