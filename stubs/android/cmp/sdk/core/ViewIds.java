// Stand-in for the Brilebex CMP SDK's view ids (the SDK is not here): the ids of its plain layouts.
package cmp.sdk.core;

public final class ViewIds {
    public static final int privacyPolicy = R.id.cmp_privacy_policy;
    public static final int vendorsButton = R.id.cmp_vendors_button;
    public static final int logoContainer = R.id.cmp_logo_container;
    public static final int logo = R.id.cmp_logo;
    public static final int vendorList = R.id.cmp_vendor_list;
    public static final int vendorPolicy = R.id.cmp_vendor_policy;
    public static final int vendorDetails = R.id.cmp_vendor_details;
}
