// Stand-in for the Brilebex CMP SDK's string ids (the SDK is not here): strings in src/main/res.
package cmp.sdk.core;

public final class StringIds {
    public static final int vendors = R.string.cmp_vendors;
    public static final int purposes = R.string.cmp_purposes;
    public static final int legIntPurposes = R.string.cmp_leg_int_purposes;
    public static final int features = R.string.cmp_features;
}
