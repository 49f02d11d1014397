/*
 * Robolectric tests that drive the map screen's menu end to end. The alias test first has a second
 * account claim a name over HTTPS. It then checks that the profile dialog refuses that name
 * regardless of case, saves a free one into AnalyticsSettings and the menu, and that the server
 * then refuses the saved one to others. The paid options test follows the started intent to
 * PaidOptionsActivity, checks the shown price, then cancels a purchase and checks the screen stays
 * unpaid. Before each check that follows a text change or click, settle is called with the
 * condition that check expects.
 */
package com.veltania.gasnow

import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.veltania.adnow.AnalyticsSettings
import com.veltania.adnow.entities.DevicePlatform
import com.veltania.gasnow.activities.PaidOptionsActivity
import com.veltania.gasnow.entities.Consts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

/** The profile alias from the menu, the paid options screen (billing stand-in: unpaid). */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    @Test
    fun aTakenAliasIsRefusedAndAFreeOneIsSavedAndShownInTheMenu() {
        keepOneCar()
        val map = StandIn.startMap(background = true).get()
        // The other account takes Nightrider first, so the dialog sees it as held.
        assertEquals("OK", saveAliasAsAnotherAccount("Nightrider"))
        tapMenu(map, R.id.menu_profile_layout)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val aliasEdit = dialog.findViewById<EditText>(R.id.alias_edit)
        val confirm = dialog.findViewById<Button>(R.id.confirm_button)

        // Held by the other account (case aside): refused.
        aliasEdit.setText("nightrider")
        val error = dialog.findViewById<View>(R.id.error_text)
        // The check runs only after the error view has turned visible.
        settle { error.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, error.visibility)
        // Confirm stays disabled while the alias is refused.
        assertFalse(confirm.isEnabled)

        aliasEdit.setText("Daydreamer")
        settle { confirm.isEnabled }
        // Typing a free name hides the error again.
        assertEquals(View.GONE, error.visibility)
        confirm.performClick()
        settle { !dialog.isShowing }
        // The saved alias is read back from the account in AnalyticsSettings.
        assertEquals("Daydreamer", AnalyticsSettings.getAccount().alias)
        // The menu header shows the new alias without a restart.
        assertEquals("Daydreamer", map.findViewById<TextView>(R.id.alias_text).text.toString())
        // The stand-in keeps it for this account: another one is refused it now.
        assertEquals("Exists", saveAliasAsAnotherAccount("Daydreamer"))
    }

    @Test
    fun thePaidOptionsShowTheStoresPriceAndACancelledPurchaseLeavesTheAppUnpaid() {
        keepOneCar()
        val map = StandIn.startMap(background = true).get()
        tapMenu(map, R.id.menu_options_layout)
        // Robolectric records the started activity but does not launch it, so the test builds
        // PaidOptionsActivity from the recorded intent.
        val started = shadowOf(map).nextStartedActivityForResult
        assertEquals(Consts.PAID_OPTIONS_REQUEST_CODE, started.requestCode)
        val options = Robolectric.buildActivity(PaidOptionsActivity::class.java, started.intent).setup().get()
        val unlock = options.findViewById<Button>(R.id.unlock_button)
        // The price text is read only once the unlock button is enabled.
        settle { unlock.isEnabled }
        assertEquals("€1.99 for one year", options.findViewById<TextView>(R.id.price_text).text.toString())

        unlock.performClick()
        settle { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val message = ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.description_text)
        // The dialog's text is the transaction_cancelled string from the activity's resources.
        assertEquals(options.getString(R.string.transaction_cancelled), message.text.toString())
        assertFalse(AnalyticsSettings.isPremiumVersion())
        // The expiration line stays hidden while unpaid.
        assertEquals(View.GONE, options.findViewById<View>(R.id.expiration_text).visibility)
        // Unlock stays enabled, so the purchase can be tried again.
        assertTrue(options.findViewById<View>(R.id.unlock_button).isEnabled)
    }

    /** Another account's alias save (p: timestamp, 10, platform, account id), as its app sends it; the status. */
    private fun saveAliasAsAnotherAccount(alias: String): String {
        val account = UUID.randomUUID()
        // The buffer is 26 bytes: 8 for the time, 1 for 10, 1 for the platform number and 16 for
        // the UUID. The time is written little-endian, then the order switches to big-endian for
        // the UUID halves, most significant first.
        val p = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN).putLong(System.currentTimeMillis())
            .put(10).put(DevicePlatform.ANDROID.value.toByte())
            .order(ByteOrder.BIG_ENDIAN).putLong(account.mostSignificantBits).putLong(account.leastSignificantBits).array()
        // NO_WRAP keeps the Base64 text on one line. It is URL-encoded because Base64 text may
        // contain +, / and =.
        val url = String.format(Consts.GAS_NOW_API_URL, "Alias/", URLEncoder.encode(Base64.encodeToString(p, Base64.NO_WRAP), "UTF-8"))
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // The body is the alias as a JSON string literal, sent in Kotlin's default UTF-8.
        connection.outputStream.use { it.write("\"$alias\"".toByteArray()) }
        // The status is returned as text, for example "OK" for a free name or "Exists" for a taken
        // one.
        return JSONObject(connection.inputStream.bufferedReader().readText()).getString("status")
    }
}
