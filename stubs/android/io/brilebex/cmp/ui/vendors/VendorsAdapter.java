// Stand-in for the Brilebex CMP SDK's vendor list adapter (the SDK is not here): one row per vendor name;
// a tap opens the vendor's detail screen (by custom vendor id for the vendor list's custom vendors).
package io.brilebex.cmp.ui.vendors;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrovo.helper.models.Vendor;

import cmp.sdk.core.ConsentManager;
import io.brilebex.cmp.ui.detail.BrilebexCmpVendorActivity;
import io.brilebex.cmp.vendor.VendorList;

import java.util.List;

public final class VendorsAdapter extends RecyclerView.Adapter<VendorsAdapter.Row> {
    private final List<Vendor> vendors;

    public VendorsAdapter(List<Vendor> vendors) {
        this.vendors = vendors;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        Vendor vendor = vendors.get(position);
        ((TextView) row.itemView).setText(vendor.getName());
        row.itemView.setOnClickListener(view -> {
            Context context = view.getContext();
            VendorList list = ConsentManager.getInstance().getVendorList().getValue();
            boolean custom = list != null && list.getCustomVendors().contains(vendor);
            context.startActivity(new Intent(context, BrilebexCmpVendorActivity.class)
                    .putExtra(custom ? "customVendorId" : "vendorId", vendor.getId()));
        });
    }

    @Override
    public int getItemCount() {
        return vendors.size();
    }

    static final class Row extends RecyclerView.ViewHolder {
        Row(View view) {
            super(view);
        }
    }
}
