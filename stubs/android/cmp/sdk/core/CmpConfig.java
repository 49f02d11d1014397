// Stand-in for the Brilebex CMP SDK's configuration (the SDK is not here): this app gives the CMP no logo
// and asks for consent only, not legitimate interest.
package cmp.sdk.core;

public final class CmpConfig {
    public int getLogoResId() {
        return 0;
    }

    public boolean isLegIntEnabled() {
        return false;
    }
}
