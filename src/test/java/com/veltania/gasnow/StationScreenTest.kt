package com.veltania.gasnow

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.veltania.adnow.utilities.Helper
import com.veltania.gasnow.activities.StationActivity
import com.veltania.gasnow.entities.Payment
import com.veltania.gasnow.entities.ValueLog
import com.veltania.gasnow.entities.ValueType
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

/** J11: edit a station's payments from its card (StationActivity menu_index 5, request 300). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StationScreenTest {

    @Before
    fun setUp() = StandIn.setUp(withServer = true)

    @Test
    fun anAddedPaymentIsSavedAndReturnedAs301() {
        val id = "5a7e0000-0000-4000-8000-000000000004"
        // The extras SwipeFragment passes for the payments edit button.
        val intent = Intent(RuntimeEnvironment.getApplication(), StationActivity::class.java)
            .putExtra("menu_index", 5).putExtra("id", UUID.fromString(id))
            .putExtra("address", "1 Rue Test").putExtra("postcode", "75011").putExtra("city", "Paris")
            .putExtra("country_code", "FR").putExtra("phone", "0102030405").putExtra("fuel_prices", "[]")
            .putExtra("payment", Payment.CASH.flag.toLong()).putExtra("service", 0L)
        val activity = Robolectric.buildActivity(StationActivity::class.java, intent).setup().get()
        val saveButton = activity.findViewById<ImageButton>(R.id.save_button)
        assertEquals(View.GONE, saveButton.visibility)

        // Utilities.payments lists CASH, then CREDIT_CARD: the second cell adds the card.
        activity.findViewById<RecyclerView>(R.id.payment_recycler_view).getChildAt(1)
            .findViewById<View>(R.id.payment_layout).performClick()
        assertEquals(View.VISIBLE, saveButton.visibility)
        (saveButton.parent as View).performClick()
        waitUntil { activity.isFinishing }

        val result = shadowOf(activity)
        assertEquals(301, result.resultCode)
        val payment = (Payment.CASH.flag or Payment.CREDIT_CARD.flag).toLong()
        assertEquals(payment, result.resultIntent.getLongExtra("payment", 0))
        assertEquals("1 Rue Test", result.resultIntent.getStringExtra("address"))
        val logs = Helper.getHashMap(result.resultIntent.getStringExtra("value_logs"), ValueLog::class.java)
        assertEquals("°", logs[ValueType.PAYMENT.key]!!.accountCode)
        // The stand-in keeps the new payments.
        assertEquals(payment, (StandIn.server.station(id)["sp"] as Number).toLong())
    }
}
