/*
 * Keeps the user's saved places and purchase tokens in memory, loading each lazily from
 * UserPreferenceHelper on first read and writing through to it on every set. Reads never return
 * null: a missing stored value becomes an empty collection that is cached but not saved. Purchase
 * tokens may first be moved over from the PreferenceHelper store.
 */
package com.veltania.core

import androidx.annotation.NonNull
import com.veltania.adnow.utilities.PreferenceHelper
import com.veltania.adnow.utilities.UserPreferenceHelper
import com.veltania.core.entities.AutoCompletePlace

object CoreSettings {
    private val TAG = CoreSettings::class.java.simpleName

    private var placesCache: ArrayList<AutoCompletePlace>? = null
    private var purchaseTokensCache: Set<String>? = null

    @NonNull
    fun places(): ArrayList<AutoCompletePlace> {
        // Loaded only while the cache is empty; the as? cast yields null if the stored list is not
        // an ArrayList, and the next check turns that into an empty list.
        if (placesCache == null)
            placesCache = UserPreferenceHelper.loadList(
                "places", AutoCompletePlace::class.java
            ) as? ArrayList<AutoCompletePlace>;
        if (placesCache == null)
            placesCache = ArrayList()
        return placesCache!!
    }

    @NonNull
    fun purchaseTokens(): Set<String> {
        // The also block assigns the cache even when the condition fails. When the user store has
        // no tokens yet, those of the legacy PreferenceHelper store are moved over to it.
        if (purchaseTokensCache == null && UserPreferenceHelper.loadStringSet("purchase_tokens").also { purchaseTokensCache = it } == null) {
            val tokens = PreferenceHelper.loadStringSet("purchase_tokens")
            if (tokens != null) {
                // The legacy key is cleared so that, after the move, the tokens live only in the
                // user store.
                PreferenceHelper.saveStringSet("purchase_tokens", null)
                setPurchaseTokens(tokens)
            }
        }

        if (purchaseTokensCache == null)
            purchaseTokensCache = HashSet()
        return purchaseTokensCache!!
    }

    fun setPlaces(places: ArrayList<AutoCompletePlace>) {
        UserPreferenceHelper.saveList("places", places)
        // The caller's list object itself is cached, so later changes to it show in places() but
        // are not saved until setPlaces runs again.
        placesCache = places
    }

    fun setPurchaseTokens(purchaseTokens: Set<String>) {
        UserPreferenceHelper.saveStringSet("purchase_tokens", purchaseTokens)
        purchaseTokensCache = purchaseTokens
    }
}
