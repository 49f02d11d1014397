/*
 * Lists every standard and custom vendor in one list, sorted by name. onCreate sets up the
 * RecyclerView. The base class then supplies the vendor list to onVendorListLoaded, which builds
 * the adapter. onResume rebinds the rows each time the screen returns to the foreground.
 */
package io.brilebex.cmp.ui.vendors;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cmp.sdk.core.LayoutIds;
import cmp.sdk.core.StringIds;
import cmp.sdk.core.ViewIds;
import cmp.sdk.core.ui.BaseCmpActivity;

import com.lanrovo.helper.models.Vendor;
import io.brilebex.cmp.vendor.VendorList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BrilebexCmpVendorsActivity extends BaseCmpActivity {

    private RecyclerView recyclerView;
    private VendorsAdapter vendorsAdapter;

    @Override
    protected void onVendorListLoaded(VendorList vendorList) {
        // A null list leaves the view without an adapter.
        if (vendorList == null) {
            return;
        }

        List<Vendor> vendors = new ArrayList<>();
        vendors.addAll(vendorList.getVendors());
        vendors.addAll(vendorList.getCustomVendors());

        // Sorting ignores case, so "beta" sorts before "Gamma". Collections.sort is stable, so
        // vendors with equal names keep standard-before-custom order.
        Collections.sort(vendors, new Comparator<Vendor>() {
            @Override
            public int compare(Vendor vendor, Vendor vendor2) {
                return vendor.getName().compareToIgnoreCase(vendor2.getName());
            }
        });

        vendorsAdapter = new VendorsAdapter(vendors);
        recyclerView.setAdapter(vendorsAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(ViewIds.vendorList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected int getLayoutResId() {
        return LayoutIds.vendors;
    }

    @Override
    protected CharSequence getScreenTitle() {
        return getString(StringIds.vendors);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter stays null until the vendor list has loaded.
        if (vendorsAdapter != null) {
            vendorsAdapter.notifyDataSetChanged();
        }
    }
}
