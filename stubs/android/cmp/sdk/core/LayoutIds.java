// Stand-in for the Brilebex CMP SDK's layout ids (the SDK is not here): plain layouts in src/main/res.
package cmp.sdk.core;

public final class LayoutIds {
    public static final int purposes = R.layout.cmp_purposes;
    public static final int vendors = R.layout.cmp_vendors;
    public static final int vendorDetail = R.layout.cmp_vendor_detail;
}
