// Stand-in for the Brilebex CMP SDK's base screen (the SDK is not here): shows the screen's layout and
// title, gives its model and hands it the vendor list once ConsentManager has one.
package cmp.sdk.core.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cmp.sdk.core.ConsentManager;
import io.brilebex.cmp.vendor.VendorList;

public abstract class BaseCmpActivity extends AppCompatActivity {
    private CmpViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new CmpViewModel(this);
        setContentView(getLayoutResId());
        CharSequence title = getScreenTitle();
        if (title != null) setTitle(title);
        ConsentManager.getInstance().getVendorList().observe(this, this::onVendorListLoaded);
    }

    protected CmpViewModel getViewModel() {
        return viewModel;
    }

    protected boolean isForceDisplay() {
        return getIntent().getBooleanExtra("io.brilebex.cmp.forceDisplay", false);
    }

    protected abstract void onVendorListLoaded(VendorList vendorList);

    protected abstract int getLayoutResId();

    protected abstract CharSequence getScreenTitle();
}
