// Stand-in for the Brilebex CMP SDK's VendorList (the SDK is not here; its list comes from the SDK's
// server): the IAB and custom vendors, purposes, features and the publisher's policy URL.
package io.brilebex.cmp.vendor;

import com.lanrovo.helper.models.Feature;
import com.lanrovo.helper.models.Vendor;

import java.util.List;

public final class VendorList {
    private final List<Vendor> vendors;
    private final List<Vendor> customVendors;
    private final List<Purpose> purposes;
    private final List<Feature> features;
    private final String policyUrl;

    public VendorList(List<Vendor> vendors, List<Vendor> customVendors, List<Purpose> purposes,
                      List<Feature> features, String policyUrl) {
        this.vendors = vendors;
        this.customVendors = customVendors;
        this.purposes = purposes;
        this.features = features;
        this.policyUrl = policyUrl;
    }

    public List<Vendor> getVendors() {
        return vendors;
    }

    public List<Vendor> getCustomVendors() {
        return customVendors;
    }

    public List<Purpose> getPurposes() {
        return purposes;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public String getPolicyUrl() {
        return policyUrl;
    }
}
