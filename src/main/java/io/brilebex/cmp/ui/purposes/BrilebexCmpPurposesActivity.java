/*
 * Shows the purposes consent screen. onCreate looks up its views and builds the purposes panel for
 * the lawful bases named in the intent, or a default set. When the base class delivers the vendor
 * list, the screen either finishes or marks itself displayed. Once displayed, it routes the save,
 * accept-all, refuse-all and read-policy actions to the view model. It also sets up the privacy
 * policy link, the vendors button and the optional logo.
 */
package io.brilebex.cmp.ui.purposes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.browser.customtabs.CustomTabsIntent;

import cmp.sdk.core.LawfulBasis;
import cmp.sdk.core.LayoutIds;
import cmp.sdk.core.ViewIds;
import cmp.sdk.core.ui.BaseCmpActivity;

import io.brilebex.cmp.ui.vendors.BrilebexCmpVendorsActivity;
import io.brilebex.cmp.vendor.VendorList;

import java.util.ArrayList;
import java.util.List;

public class BrilebexCmpPurposesActivity extends BaseCmpActivity {

    private PurposesPanel purposesPanel;
    private View privacyPolicyButton;
    private View vendorsButton;
    private ImageView iconView;
    private View iconContainer;

    @Override
    protected void onVendorListLoaded(final VendorList vendorInfo) {
        // The screen displays unless shouldDisplay() is exactly Boolean.FALSE, so a null answer
        // also displays. A forced display overrides even a FALSE answer.
        if (isForceDisplay() || !Boolean.FALSE.equals(getViewModel().shouldDisplay())) {
            getViewModel().onDisplayed();

            purposesPanel.setOnSaveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getViewModel().saveConsent(true);
                }
            });

            purposesPanel.setOnReadPolicyClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getViewModel().sendEvent(12);
                }
            });

            purposesPanel.setOnAcceptAllClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Consent changes are applied before the matching event is sent; refuse-all
                    // below follows the same order.
                    getViewModel().acceptAll();
                    getViewModel().sendEvent(10);
                }
            });

            purposesPanel.setOnRefuseAllClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getViewModel().refuseAll();
                    getViewModel().sendEvent(11);
                }
            });

            final String policyUrl = vendorInfo.getPolicyUrl();
            // A null or empty policy URL hides the button, which then never gets a listener.
            if (!TextUtils.isEmpty(policyUrl)) {
                privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Failure to find an app that can show the URL is ignored, so the tap does
                        // nothing.
                        try {
                            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                            customTabsIntent.launchUrl(BrilebexCmpPurposesActivity.this, Uri.parse(policyUrl));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                });
                privacyPolicyButton.setVisibility(View.VISIBLE);
            } else {
                privacyPolicyButton.setVisibility(View.GONE);
            }

            vendorsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(
                            BrilebexCmpPurposesActivity.this,
                            BrilebexCmpVendorsActivity.class
                    );

                    // Carries this screen's force-display state over to the vendors screen.
                    intent.putExtra("io.brilebex.cmp.forceDisplay", isForceDisplay());
                    startActivity(intent);
                }
            });

            int iconResId = getViewModel().getConfig().getLogoResId();
            // Android resource ids are positive, so zero or below means no logo is configured and
            // the whole container is hidden.
            if (iconResId > 0) {
                iconView.setImageResource(iconResId);
                iconContainer.setVisibility(View.VISIBLE);
            } else {
                iconContainer.setVisibility(View.GONE);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes only when request 1 comes back with result 1. The base handler still runs for
        // every result.
        if (requestCode == 1) {
            if (resultCode == 1) {
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        privacyPolicyButton = findViewById(ViewIds.privacyPolicy);
        vendorsButton = findViewById(ViewIds.vendorsButton);
        iconContainer = findViewById(ViewIds.logoContainer);
        iconView = findViewById(ViewIds.logo);

        // Each name must match a LawfulBasis constant exactly, because valueOf throws
        // IllegalArgumentException on any other string. For example, ["CONSENT", "LEG_INT"] gives
        // both bases.
        List<String> lawfulBasesList = getIntent().getStringArrayListExtra("io.brilebex.cmp.lawfulBases");
        List<LawfulBasis> lawfulBases = new ArrayList<>();

        if (lawfulBasesList != null && !lawfulBasesList.isEmpty()) {
            for (String basisName : lawfulBasesList) {
                lawfulBases.add(LawfulBasis.valueOf(basisName));
            }
        } else {
            // With no list, or an empty one, the default is CONSENT, plus LEG_INT when the config
            // enables it.
            lawfulBases.add(LawfulBasis.CONSENT);
            if (getViewModel().getConfig().isLegIntEnabled()) {
                lawfulBases.add(LawfulBasis.LEG_INT);
            }
        }

        // onVendorListLoaded uses this panel, so it relies on being called after this assignment.
        purposesPanel = new PurposesPanel(this, lawfulBases);
    }

    @Override
    protected int getLayoutResId() {
        return LayoutIds.purposes;
    }

    @Override
    protected CharSequence getScreenTitle() {
        return null;
    }
}
