// Stand-in for the Brilebex CMP SDK's vendor detail adapter (the SDK is not here): each non-empty section
// (purposes, legitimate-interest purposes, features) as a title row followed by one row per name.
package io.brilebex.cmp.ui.detail;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrovo.helper.models.Feature;

import io.brilebex.cmp.vendor.Purpose;

import java.util.ArrayList;
import java.util.List;

public final class VendorDetailAdapter extends RecyclerView.Adapter<VendorDetailAdapter.Row> {
    private final List<String> rows = new ArrayList<>();
    private final List<Boolean> titles = new ArrayList<>();

    public VendorDetailAdapter(String purposesTitle, List<Purpose> purposes, String legIntTitle,
                               List<Purpose> legIntPurposes, String featuresTitle, List<Feature> features) {
        List<String> names = new ArrayList<>();
        for (Purpose purpose : purposes) names.add(purpose.getName());
        addSection(purposesTitle, names);
        names = new ArrayList<>();
        for (Purpose purpose : legIntPurposes) names.add(purpose.getName());
        addSection(legIntTitle, names);
        names = new ArrayList<>();
        for (Feature feature : features) names.add(feature.getName());
        addSection(featuresTitle, names);
    }

    private void addSection(String title, List<String> names) {
        if (names.isEmpty()) return;
        rows.add(title);
        titles.add(true);
        for (String name : names) {
            rows.add(name);
            titles.add(false);
        }
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        TextView text = (TextView) row.itemView;
        text.setText(rows.get(position));
        text.setTypeface(null, titles.get(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static final class Row extends RecyclerView.ViewHolder {
        Row(View view) {
            super(view);
        }
    }
}
