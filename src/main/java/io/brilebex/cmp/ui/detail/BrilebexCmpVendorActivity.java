/*
 * Shows the detail screen for one vendor, picked by an id in the launching intent and looked up in
 * the consent manager's current vendor list. onCreate resolves the vendor before calling the base
 * class's onCreate. If no vendor matches, the screen finishes. Otherwise, once a current consent
 * exists, it wires a policy link that opens in a custom tab. It also fills a list with the
 * vendor's purposes, legitimate-interest purposes and features, each taken from the global lists
 * by matching ids.
 */
package io.brilebex.cmp.ui.detail;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cmp.sdk.core.ConsentManager;
import cmp.sdk.core.LayoutIds;
import cmp.sdk.core.StringIds;
import cmp.sdk.core.ViewIds;
import cmp.sdk.core.ui.BaseCmpActivity;

import com.lanrovo.helper.models.Feature;
import io.brilebex.cmp.vendor.Purpose;
import com.lanrovo.helper.models.Vendor;
import io.brilebex.cmp.vendor.VendorList;

import java.util.ArrayList;
import java.util.List;

public class BrilebexCmpVendorActivity extends BaseCmpActivity {

    private Vendor vendor;

    /**
     * Searches either the custom or the standard vendors in a linear scan and returns the first
     * one whose id matches. Returns null when the vendor list has not loaded or no id matches.
     */
    private Vendor findVendor(int vendorId, boolean custom) {
        VendorList vendorList = ConsentManager.getInstance().getVendorList().getValue();
        if (vendorList == null) {
            return null;
        }

        List<Vendor> vendors;
        if (custom) {
            vendors = vendorList.getCustomVendors();
        } else {
            vendors = vendorList.getVendors();
        }
        for (Vendor vendor : vendors) {
            if (vendor.getId() == vendorId) {
                return vendor;
            }
        }

        return null;
    }

    @Override
    protected void onVendorListLoaded(VendorList vendorList) {

    }

    private List<Feature> getFeatures(Vendor vendor) {
        // Keeps the global list's order and filters it to ids the vendor declares. For example,
        // global features 1, 2, 3 with vendor ids [3, 1] yield features 1 and 3, in that order.
        // Reads the vendor list value without a null check; onCreate only calls this after
        // findVendor has found a vendor in that list.
        List<Feature> allFeatures = ConsentManager.getInstance().getVendorList().getValue().getFeatures();
        List<Feature> features = new ArrayList<>();
        for (Feature feature: allFeatures) {
            if (vendor.getFeatureIds().contains(feature.getId())) {
                features.add(feature);
            }
        }
        return features;
    }

    private List<Purpose> getVendorPurposes(Vendor vendor) {
        // Filters the same way as getFeatures, but over purposes and the vendor's purpose ids.
        List<Purpose> allPurposes = ConsentManager.getInstance().getVendorList().getValue().getPurposes();
        List<Purpose> purposes = new ArrayList<>();
        for (Purpose purpose : allPurposes) {
            if (vendor.getPurposeIds().contains(purpose.getId())) {
                purposes.add(purpose);
            }
        }

        return purposes;
    }

    private List<Purpose> getLegIntPurposes(Vendor vendor) {
        // Filters the same way again, using the vendor's legitimate-interest purpose ids.
        List<Purpose> allPurposes = ConsentManager.getInstance().getVendorList().getValue().getPurposes();
        List<Purpose> purposes = new ArrayList<>();
        for (Purpose purpose: allPurposes) {
            if (vendor.getLegIntPurposeIds().contains(purpose.getId())) {
                purposes.add(purpose);
            }
        }

        return purposes;
    }

    private Vendor getVendorFromIntent() {
        // A positive vendorId selects a standard vendor. Otherwise customVendorId is used, and if
        // that extra is also absent, -1 is passed to the custom search.
        int vendorId = getIntent().getIntExtra("vendorId", -1);
        if (vendorId > 0) {
            return findVendor(vendorId, false);
        } else {
            return findVendor(getIntent().getIntExtra("customVendorId", -1),true);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that getScreenTitle, which reads this field, already
        // has the vendor if it is called during base setup.
        vendor = getVendorFromIntent();
        super.onCreate(savedInstanceState);

        if (vendor == null) {
            finish();
            return;
        }
        // With no current consent, the screen stays open, but no click handler or list is set up.
        if (ConsentManager.getInstance().getCurrentConsent() == null) {
            return;
        }

        View viewVendorPrivacy = findViewById(ViewIds.vendorPolicy);
        viewVendorPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                try {
                    // ActivityNotFoundException is swallowed, so a tap does nothing when no app
                    // can open the URL.
                    customTabsIntent.launchUrl(BrilebexCmpVendorActivity.this, Uri.parse(vendor.getPolicyUrl()));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(ViewIds.vendorDetails);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        // Section titles are paired with their lists in order: purposes, legitimate-interest
        // purposes, then features.
        VendorDetailAdapter vendorDetailAdapter = new VendorDetailAdapter(
                getString(StringIds.purposes),
                getVendorPurposes(vendor),
                getString(StringIds.legIntPurposes),
                getLegIntPurposes(vendor),
                getString(StringIds.features),
                getFeatures(vendor));
        recyclerView.setAdapter(vendorDetailAdapter);
    }

    @Override
    protected int getLayoutResId() {
        return LayoutIds.vendorDetail;
    }

    @Override
    protected CharSequence getScreenTitle() {
        // Returns null when no vendor was found; that case ends with finish().
        return vendor != null ? vendor.getName() : null;
    }
}
