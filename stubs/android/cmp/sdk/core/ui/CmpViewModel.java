// Stand-in for the Brilebex CMP SDK's screen model (the SDK is not here): asks while no choice is saved;
// accepting or refusing all (of the loaded vendor list) saves the choice in ConsentManager and closes the
// screen; events go to the log.
package cmp.sdk.core.ui;

import android.app.Activity;
import android.util.Log;

import com.lanrovo.helper.models.Vendor;

import cmp.sdk.core.CmpConfig;
import cmp.sdk.core.ConsentManager;
import io.brilebex.cmp.vendor.Purpose;
import io.brilebex.cmp.vendor.VendorList;

import java.util.ArrayList;
import java.util.List;

public final class CmpViewModel {
    private final Activity activity;
    private final CmpConfig config = new CmpConfig();
    private List<Integer> purposeIds = new ArrayList<>();
    private List<Integer> vendorIds = new ArrayList<>();

    CmpViewModel(Activity activity) {
        this.activity = activity;
    }

    public Boolean shouldDisplay() {
        return ConsentManager.getInstance().getCurrentConsent() == null;
    }

    public void onDisplayed() {
        Log.d("Cmp", "displayed");
    }

    public void acceptAll() {
        purposeIds = new ArrayList<>();
        vendorIds = new ArrayList<>();
        VendorList list = ConsentManager.getInstance().getVendorList().getValue();
        if (list != null) {
            for (Purpose purpose : list.getPurposes()) purposeIds.add(purpose.getId());
            for (Vendor vendor : list.getVendors()) vendorIds.add(vendor.getId());
        }
        saveConsent(true);
    }

    public void refuseAll() {
        purposeIds = new ArrayList<>();
        vendorIds = new ArrayList<>();
        saveConsent(true);
    }

    /** Saves the current choice (none until accepted), and ends the screen when asked to close. */
    public void saveConsent(boolean close) {
        ConsentManager.getInstance().saveConsent(purposeIds, vendorIds);
        if (close) activity.finish();
    }

    public void sendEvent(int event) {
        Log.d("Cmp", "event " + event);
    }

    public CmpConfig getConfig() {
        return config;
    }
}
