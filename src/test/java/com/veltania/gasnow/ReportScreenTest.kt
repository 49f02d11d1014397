package com.veltania.gasnow

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.veltania.adnow.utilities.Helper
import com.veltania.gasnow.activities.ReportActivity
import com.veltania.gasnow.activities.ReportEditActivity
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.GasStationNote
import com.veltania.gasnow.entities.NoteType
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

/** Report a note, from the station card (ReportActivity, request 200) to the saved note. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReportScreenTest {

    /**
     * The save goes to the server, so each test starts it and marks the device online first.
     */
    @Before
    fun setUp() = StandIn.setUp(withServer = true)

    @Test
    fun aClosureIsPickedWrittenSavedAndHandedBack() {
        val id = "5a7e0000-0000-4000-8000-000000000003"
        // The extras SwipeFragment passes (address as the CharSequence of its text view).
        val intent = Intent(RuntimeEnvironment.getApplication(), ReportActivity::class.java)
            .putExtra("id", UUID.fromString(id)).putExtra("brand_resource_id", R.drawable.button__default)
            .putExtra("name", "Station").putExtra("address", "1 Rue Test" as CharSequence).putExtra("distance", 300)
            .putExtra("postcode", "75010").putExtra("city", "Paris").putExtra("country_code", "FR")
            .putExtra("payment", 3L).putExtra("service", 0L).putExtra("fuel_prices", "[]")
        // setup() takes the activity through create, start and resume, so the recycler view has
        // laid-out rows to click.
        val report = Robolectric.buildActivity(ReportActivity::class.java, intent).setup().get()

        // The types offered: TEXT, CLOSED_STATION, ...; the second row is the closure.
        report.findViewById<RecyclerView>(R.id.type_recycler_view).getChildAt(1).performClick()
        // Taking the recorded start consumes it; its intent is reused below both to build the edit
        // screen and to match the result to the request.
        val started = shadowOf(report).nextStartedActivityForResult
        assertEquals(ReportEditActivity::class.java.name, started.intent.component!!.className)
        // The chosen type travels as the enum's ordinal, not its name.
        assertEquals(NoteType.CLOSED_STATION.ordinal, started.intent.getIntExtra("type", -1))
        // Checks that the address the report screen received is passed on to the edit screen.
        assertEquals("1 Rue Test", started.intent.getStringExtra("address"))

        // Built from the very intent the report screen started, so the edit screen sees exactly
        // the extras it would in the app.
        val edit = Robolectric.buildActivity(ReportEditActivity::class.java, started.intent).setup().get()
        edit.findViewById<EditText>(R.id.duration_edit).setText("2")
        (edit.findViewById<ImageButton>(R.id.save_button).parent as View).performClick()
        // Saving waits on the server round trip on another thread; waitUntil keeps idling the main
        // looper until the screen closes.
        waitUntil { edit.isFinishing }
        val editResult = shadowOf(edit)
        assertEquals(Consts.REPORT_RESULT_CODE, editResult.resultCode)

        // Delivers the edit result to the report screen's onActivityResult, which must close with
        // the same result code and pass the note on as JSON.
        shadowOf(report).receiveResult(started.intent, editResult.resultCode, editResult.resultIntent)
        assertEquals(Consts.REPORT_RESULT_CODE, shadowOf(report).resultCode)
        val note = Helper.getObject(shadowOf(report).resultIntent.getStringExtra("note"), GasStationNote::class.java)
        assertEquals(NoteType.CLOSED_STATION, note.type)
        // The stand-in keeps it as the station's note.
        assertEquals(NoteType.CLOSED_STATION.ordinal, (StandIn.server.station(id)["n"] as Map<*, *>)["t"].toString().toInt())
    }
}
