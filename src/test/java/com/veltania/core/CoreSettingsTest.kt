/*
 * Robolectric test of CoreSettings.purchaseTokens on a token set stored the old way, in
 * PreferenceHelper. Reading it returns the set, copies it under the same key to
 * UserPreferenceHelper and removes it from the old store.
 */
package com.veltania.core

import android.app.Application
import com.veltania.adnow.utilities.PreferenceHelper
import com.veltania.adnow.utilities.UserPreferenceHelper
import com.veltania.core.utilities.CoreHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoreSettingsTest {

    @Test
    fun legacyPurchaseTokensMoveToTheUserStore() {
        // Only CoreHelper is given the application here, and both preference helpers are used
        // after this call.
        CoreHelper.setContext(RuntimeEnvironment.getApplication())
        PreferenceHelper.saveStringSet("purchase_tokens", setOf("token1"))

        assertEquals(setOf("token1"), CoreSettings.purchaseTokens())
        assertEquals(setOf("token1"), UserPreferenceHelper.loadStringSet("purchase_tokens"))
        // This check fails if the copy is made but the old key is left behind.
        assertNull(PreferenceHelper.loadStringSet("purchase_tokens"))
    }
}
