// Stand-in for an internal of the LorveRia SDK that the first commit lacks: a store of consent
// values by storage key, as the CMP answers name them.
package com.lorveria.iab;

import android.content.Context;

public interface ConsentSource {
    void store(boolean consent, String storageKey, Context context);

    String getIabConsentString(Context context);

    String getConsentString(Context context);

    String getParsedPurposes(Context context);

    String getParsedVendors(Context context);
}
