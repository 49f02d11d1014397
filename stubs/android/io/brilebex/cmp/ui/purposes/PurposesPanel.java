// Stand-in for the Brilebex CMP SDK's purposes panel (the SDK is not here): the purposes screen's save,
// read-policy, accept-all and refuse-all buttons, with the lawful bases asked for shown above them.
package io.brilebex.cmp.ui.purposes;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cmp.sdk.core.LawfulBasis;
import cmp.sdk.core.R;

import java.util.List;

public final class PurposesPanel {
    private final Activity activity;

    public PurposesPanel(Activity activity, List<LawfulBasis> lawfulBases) {
        this.activity = activity;
        ((TextView) activity.findViewById(R.id.cmp_lawful_bases)).setText(TextUtils.join(", ", lawfulBases));
    }

    public void setOnSaveClickListener(View.OnClickListener listener) {
        activity.findViewById(R.id.cmp_save).setOnClickListener(listener);
    }

    public void setOnReadPolicyClickListener(View.OnClickListener listener) {
        activity.findViewById(R.id.cmp_read_policy).setOnClickListener(listener);
    }

    public void setOnAcceptAllClickListener(View.OnClickListener listener) {
        activity.findViewById(R.id.cmp_accept_all).setOnClickListener(listener);
    }

    public void setOnRefuseAllClickListener(View.OnClickListener listener) {
        activity.findViewById(R.id.cmp_refuse_all).setOnClickListener(listener);
    }
}
