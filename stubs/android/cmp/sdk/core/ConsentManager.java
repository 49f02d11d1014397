// Stand-in for the Brilebex CMP SDK's ConsentManager (the SDK is not here, and its vendor list comes from
// its server, which can't be had): the vendor list stays unloaded; the consent the CMP screens give is kept
// in memory.
package cmp.sdk.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

public final class ConsentManager {
    private static final ConsentManager INSTANCE = new ConsentManager();

    private final MutableLiveData<io.brilebex.cmp.vendor.VendorList> vendorList = new MutableLiveData<>();
    private Consent currentConsent;

    private ConsentManager() {
    }

    public static ConsentManager getInstance() {
        return INSTANCE;
    }

    public LiveData<io.brilebex.cmp.vendor.VendorList> getVendorList() {
        return vendorList;
    }

    /** Null until the user saved a choice on the CMP screens. */
    public Consent getCurrentConsent() {
        return currentConsent;
    }

    public void saveConsent(List<Integer> purposeIds, List<Integer> vendorIds) {
        currentConsent = new Consent(purposeIds, vendorIds);
    }

    /** The purposes and vendors the user allowed. */
    public static final class Consent {
        public final List<Integer> purposeIds;
        public final List<Integer> vendorIds;

        Consent(List<Integer> purposeIds, List<Integer> vendorIds) {
            this.purposeIds = purposeIds;
            this.vendorIds = vendorIds;
        }
    }
}
