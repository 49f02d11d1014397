/*
 * Tests the JSON wire form of notes and favourites and the rules for confirming payments and
 * services. A server-style note is parsed as GasStationNote and as NoteHistory, checked field by
 * field, written back with toJsonObject and parsed again. Each round trip must keep the values and
 * produce exactly the expected keys. A favourite round trip follows. The second test decodes
 * payment and service bit flags and runs Utilities.canConfirm and confirm against a pin's value
 * logs, keyed "p" and "s", including the one-hour wait.
 */
package com.veltania.gasnow

import android.app.Application
import com.veltania.adnow.utilities.Helper
import com.veltania.core.entities.DurationType
import com.veltania.core.entities.Note
import com.veltania.gasnow.entities.Favorite
import com.veltania.gasnow.entities.FavoriteValue
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.GasStationNote
import com.veltania.gasnow.entities.NoteHistory
import com.veltania.gasnow.entities.NoteType
import com.veltania.gasnow.entities.Payment
import com.veltania.gasnow.entities.Service
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.entities.ValueLog
import com.veltania.gasnow.entities.ValueType
import com.veltania.gasnow.utilities.Utilities
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date
import java.util.UUID

/**
 * The wire form of notes and favourites (README "Protocol notes") and the confirm rules of a
 * station's payments and services.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StationDataTest {

    @Before
    fun setUp() {
        // Helper's JSON helpers need an application context, so it is set before each test.
        Helper.setContext(RuntimeEnvironment.getApplication())
    }

    // A note as the stand-in server writes it.
    private val serverNote = """{"t":4,"u":[6],"dt":2,"ed":3,"d":1700000000000,"xd":1700259200000,
        "a":"Ka","r":"No more SP98","cc":2,"ca":"Hugo","cd":1700050000000,"pc":true}"""

    /**
     * Checks the fields both note classes share, so it serves for the parsed and the round-tripped
     * forms of each class.
     */
    private fun assertNote(note: Note) {
        assertEquals("Ka", note.accountCode)
        assertEquals(Date(1_700_000_000_000), note.date)
        assertEquals("Hugo", note.confirmAccountCode)
        assertEquals(Date(1_700_050_000_000), note.confirmDate)
        // The confirm count is unsigned, hence the 2u literal.
        assertEquals(2u, note.confirmCount)
        assertEquals("No more SP98", note.remark)
        assertTrue(note.isPermanentlyClosed)
        // "ed":3 with "dt":2 reads as three days, so the wire stores a duration's amount and its
        // unit apart.
        assertEquals(3, note.estimatedDuration)
        assertEquals(DurationType.DAYS, note.durationType)
    }

    /**
     * Collects the top-level keys as a set, so the key checks below ignore order.
     */
    private fun keys(json: JSONObject) = json.keys().asSequence().toSet()

    @Test
    fun notesAndFavoritesKeepEveryFieldOnTheWire() {
        // "t":4 maps to UNAVAILABILITY_OF_FUELS, and "u":[6] holds fuel types by their ordinal.
        val note = Helper.getObject(serverNote, GasStationNote::class.java)
        assertNote(note)
        // 1700259200000 − 1700000000000 = 259,200,000 ms, which is 72 hours, matching the
        // three-day duration.
        assertEquals(Date(1_700_259_200_000), note.expirationDate)
        assertEquals(NoteType.UNAVAILABILITY_OF_FUELS, note.type)
        assertEquals(listOf(FuelType.values()[6]), note.unavailableFuelTypes)
        val noteJson = note.toJsonObject()
        // All twelve keys of the server's note come back out, none dropped and none added.
        assertEquals(setOf("a", "d", "ca", "cd", "cc", "xd", "r", "pc", "ed", "dt", "t", "u"), keys(noteJson))
        val noteBack = Helper.getObject(noteJson.toString(), GasStationNote::class.java)
        assertNote(noteBack)
        assertEquals(note.expirationDate, noteBack.expirationDate)
        assertEquals(note.type, noteBack.type)
        assertEquals(note.unavailableFuelTypes, noteBack.unavailableFuelTypes)

        val history = Helper.getObject(serverNote, NoteHistory::class.java)
        assertNote(history)
        assertEquals(NoteType.UNAVAILABILITY_OF_FUELS, history.type)
        val historyJson = history.toJsonObject()
        // The history form writes the same keys minus "xd", so it carries no expiration date on
        // the wire.
        assertEquals(setOf("a", "d", "ca", "cd", "cc", "r", "pc", "ed", "dt", "t", "u"), keys(historyJson))
        val historyBack = Helper.getObject(historyJson.toString(), NoteHistory::class.java)
        assertNote(historyBack)
        assertEquals(history.unavailableFuelTypes, historyBack.unavailableFuelTypes)

        // A 0.0 price is included to check that a zero value survives the round trip.
        val favorite = Favorite(UUID.randomUUID(), listOf(FavoriteValue(FuelType.E10, 1.659), FavoriteValue(FuelType.U98, 0.0)))
        val favoriteJson = favorite.toJsonObject()
        assertEquals(setOf("i", "v"), keys(favoriteJson))
        // Compared with equals against the object before serialising, so both the id and the
        // values list must match.
        assertEquals(favorite, Helper.getObject(favoriteJson.toString(), Favorite::class.java))
    }

    @Test
    fun paymentsAndServicesAreConfirmedOncePerHourEach() {
        // A new pin starts with no value logs.
        val pin = StationPushPin()
        // Payments are a bit mask: OR-ing two flags and decoding the result gives back exactly
        // those two.
        val payments = Utilities.getPayments((Payment.CASH.flag or Payment.CHECK.flag).toUInt())
        assertEquals(setOf(Payment.CASH, Payment.CHECK), payments)
        val services = Utilities.getServices(Service.AIR.flag.toUInt())
        assertEquals(setOf(Service.AIR), services)

        // Nothing to confirm without values; values without a log can be confirmed.
        assertFalse(Utilities.canConfirm(emptySet<Payment>(), null))
        assertFalse(Utilities.canConfirm(emptySet<Service>(), null))
        assertTrue(Utilities.canConfirm(payments, pin.valueLogs))

        // Confirming creates the pin's payment log under "p", with count 1 and the confirming
        // account set to "°".
        Utilities.confirm(payments, pin)
        val paymentLog = pin.valueLogs!!["p"]!!
        assertEquals("°", paymentLog.confirmAccountCode)
        assertEquals(1u, paymentLog.confirmCount)
        // The same account cannot confirm again right away.
        assertFalse(Utilities.canConfirm(payments, pin.valueLogs))
        // Services keep their own log.
        assertTrue(Utilities.canConfirm(services, pin.valueLogs))
        Utilities.confirm(services, pin)
        assertFalse(Utilities.canConfirm(services, pin.valueLogs))
        assertEquals(1u, pin.valueLogs!!["s"]!!.confirmCount)
        // The payment log kept from before is unchanged by the service confirmation.
        assertEquals(1u, paymentLog.confirmCount)

        // Once more than an hour has passed, the same user may confirm again.
        paymentLog.confirmDate = Date(System.currentTimeMillis() - 2 * 3_600_000L)
        assertTrue(Utilities.canConfirm(payments, pin.valueLogs))
        Utilities.confirm(payments, pin)
        // The count rises on the same log object the test holds, so confirm updates an existing
        // log in place rather than replacing it.
        assertEquals(2u, paymentLog.confirmCount)

        // Values the user entered wait an hour as well; other users' logs never block.
        val logs = HashMap<String, ValueLog>()
        // Recording the services as entered by this user creates an "s" log dated now, which
        // blocks confirming them for the hour.
        Utilities.set(ValueType.SERVICE, logs)
        assertFalse(Utilities.canConfirm(services, logs))
        // Once the log belongs to other accounts, its recent date no longer blocks, even with a
        // count of 3.
        logs["s"] = ValueLog("Other", Date(), "Someone", Date(), 3u)
        assertTrue(Utilities.canConfirm(services, logs))
    }
}
