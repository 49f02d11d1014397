// Stand-in for the Brilebex CMP SDK's purpose label ids (the SDK is not here): the IAB purposes 1 to 5.
package cmp.sdk.core;

public final class PurposeLabels {
    public static final int purpose1 = R.string.cmp_purpose_1;
    public static final int purpose2 = R.string.cmp_purpose_2;
    public static final int purpose3 = R.string.cmp_purpose_3;
    public static final int purpose4 = R.string.cmp_purpose_4;
    public static final int purpose5 = R.string.cmp_purpose_5;
    public static final int purposeOther = R.string.cmp_purpose_other;
}
