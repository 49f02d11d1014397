/*
 * Robolectric tests of Helper's JSON, preference and time code. A fully set session and a bare one
 * are saved through PreferenceHelper and read back. They are also written with
 * Helper.getJsonString and read with Helper.getList, and the written text's short keys are checked
 * directly. A reply is fed to SessionResponse.fromJson through a Jackson parser. Locations and
 * enum lists are read member by member from one parser. Version strings and elapsed-time helpers
 * are checked against fixed calendar points. setUp gives Helper the application before every test.
 */
package com.veltania.adnow

import android.app.Application
import android.location.Location
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.entities.Account
import com.veltania.adnow.entities.Ad
import com.veltania.adnow.entities.AdFormat
import com.veltania.adnow.entities.AdLog
import com.veltania.adnow.entities.Device
import com.veltania.adnow.entities.DevicePlatform
import com.veltania.adnow.entities.Event
import com.veltania.adnow.entities.LogInfo
import com.veltania.adnow.entities.LogType
import com.veltania.adnow.entities.Session
import com.veltania.adnow.entities.SessionResponse
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.PreferenceHelper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The JSON rules adnow's sessions, settings and replies rest on (wire keys as the ad service
 * stand-in reads them).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdnowJsonTest {

    @Before
    fun setUp() {
        Helper.setContext(RuntimeEnvironment.getApplication())
    }

    /**
     * Moves the new parser onto its first token before returning it. The Helper readers and
     * fromJson are handed parsers already on their value, never before it.
     */
    private fun parser(json: String) = JsonFactory().createParser(json).apply { nextToken() }

    @Test
    fun sessionsSurviveTheStoreAndTheRequestBody() {
        // Every field is set, so any field dropped by the store or the JSON text fails a check
        // below. The start and end dates carry milliseconds (123, 456) to show they are not cut to
        // seconds.
        val session = Session().apply {
            id = UUID.randomUUID()
            startDate = Date(1_700_000_000_123)
            endDate = Date(1_700_000_600_456)
            // The flags combine to 0x49 (73), so a multi-bit value has to survive.
            completion = 0x01 or 0x08 or 0x40
            account = Account(UUID.randomUUID(), true).apply { anonymousCode = "anon"; email = "a@b.example"; alias = "Al" }
            device = Device(UUID.randomUUID()).apply {
                isTemporary = true; platform = DevicePlatform.ANDROID; code = "code"; manufacturer = "maker"
                name = "model"; screenResolution = "1080x1920"; systemVersion = "15"; language = "fr"; mobileOperator = "op"
            }
            connectionType = 2
            latitude = 48.8674
            longitude = 2.3521
            countryCode = "FR"
            city = "Paris"
            adLogs = arrayListOf(AdLog().apply {
                ad = Ad(UUID.randomUUID(), "fr"); logType = LogType.CLICK; format = AdFormat.BAND; dateTime = Date(1_700_000_100_000)
            })
            events = arrayListOf(Event().apply { date = Date(1_700_000_200_000); value = "Buy for 3 months" })
            logInfo = LogInfo().apply { platform = DevicePlatform.ANDROID; countryCode = "FR"; value = "240101-240401" }
        }
        // A session with only an id checks that unset fields come back as null, not as empty
        // objects or lists.
        val bare = Session().apply { id = UUID.randomUUID() }

        // AnalyticsSettings keeps the list in PreferenceHelper; SessionRequest sends getJsonString.
        PreferenceHelper.saveList("sessions", arrayListOf(session, bare))
        val stored = PreferenceHelper.loadList("sessions", Session::class.java) as ArrayList<Session>
        val body = Helper.getJsonString(arrayListOf(session, bare))
        // The copy read from preferences and the copy parsed from the request body go through the
        // same checks.
        for (copies in listOf(stored, Helper.getList(body, Session::class.java))) {
            assertEquals(2, copies.size)
            val copy = copies[0]
            assertEquals(session.id, copy.id)
            assertEquals(session.startDate, copy.startDate)
            assertEquals(session.endDate, copy.endDate)
            assertEquals(session.completion, copy.completion)
            with(copy.account) {
                assertEquals(session.account.id, id); assertTrue(isTemporary)
                assertEquals(listOf("anon", "a@b.example", "Al"), listOf(anonymousCode, email, alias))
            }
            with(copy.device) {
                assertEquals(session.device.id, id); assertTrue(isTemporary); assertEquals(DevicePlatform.ANDROID, platform)
                assertEquals(listOf("code", "maker", "model", "1080x1920", "15", "fr", "op"),
                    listOf(code, manufacturer, name, screenResolution, systemVersion, language, mobileOperator))
            }
            assertEquals(2, copy.connectionType)
            // A delta of 0.0 means the coordinates must come back exactly, not just close.
            assertEquals(48.8674, copy.latitude, 0.0)
            assertEquals(2.3521, copy.longitude, 0.0)
            assertEquals("FR" to "Paris", copy.countryCode to copy.city)
            with(copy.adLogs.single()) {
                assertEquals(session.adLogs[0].ad.id, ad.id); assertEquals("fr", ad.languageCode)
                assertEquals(LogType.CLICK, logType); assertEquals(AdFormat.BAND, format); assertEquals(Date(1_700_000_100_000), dateTime)
            }
            with(copy.events.single()) { assertEquals(Date(1_700_000_200_000), date); assertEquals("Buy for 3 months", value) }
            with(copy.logInfo) { assertEquals(DevicePlatform.ANDROID, platform); assertEquals("FR", countryCode); assertEquals("240101-240401", value) }
            // The bare session stays second, so list order is kept through both paths.
            with(copies[1]) {
                assertEquals(bare.id, id)
                assertNull(startDate); assertNull(account); assertNull(adLogs); assertNull(events); assertNull(logInfo)
            }
        }

        // The agreed wire form: short keys, dates as epoch milliseconds, enums as numbers.
        val json = JSONArray(body).getJSONObject(0)
        // The startDate of 1_700_000_000_123 appears as that exact number, milliseconds included.
        assertEquals(1_700_000_000_123, json.getLong("sd"))
        assertEquals("Al", json.getJSONObject("a").getString("al"))
        // These checks fix DevicePlatform.ANDROID at 1 and AdFormat.BAND at 2 on the wire.
        // Renumbering either enum changes the written text. "al" is the alias inside the account
        // object but the ad log list at session level.
        assertEquals(1, json.getJSONObject("d").getInt("p"))
        assertEquals(2, json.getJSONArray("al").getJSONObject(0).getInt("f"))
        assertEquals("Buy for 3 months", json.getJSONArray("ev").getJSONObject(0).getString("v"))

        // The reply, read as SessionRequest reads it: unknown members skipped, ISO or millisecond dates.
        val accountId = UUID.randomUUID()
        val adId = UUID.randomUUID()
        val response = SessionResponse()
        // The unknown member x holds nested arrays and objects, so fromJson must skip it whole to
        // reach "a". The members e and bd are JSON null, and ba is an empty array.
        response.fromJson(parser("""{"s":15,"x":{"n":[1,{"s":0}]},"a":"$accountId","al":"Bob","e":null,""" +
                """"i":{"d":1700000000000,"e":"2024-05-01T10:20:30Z"},"sa":[{"i":"$adId","l":"de","e":1700000000000}],"ba":[],"bd":null}"""))
        assertEquals(15, response.status)
        assertEquals(accountId, response.accountId)
        assertEquals("Bob", response.alias)
        assertNull(response.email)
        assertEquals(Date(1_700_000_000_000), response.info.date)
        // 2024-05-01T10:20:30Z is 1_714_558_830_000 ms after the epoch, so the ISO text is read as
        // UTC and to the second. i.d, given as a plain number, is taken as milliseconds.
        assertEquals(1_714_558_830_000, response.info.expirationDate.time)
        with(response.smallAds.single()) { assertEquals(adId, id); assertEquals("de", languageCode); assertEquals(Date(1_700_000_000_000), endDate) }
        // An empty array gives an empty list, while a null member gives null.
        assertTrue(response.bigAds.isEmpty())
        assertNull(response.bandAds)
    }

    @Test
    fun locationsAndEnumListsParse() {
        // The default locale is saved so the finally block can restore it for later tests.
        val default = Locale.getDefault()
        try {
            // A decimal comma locale must not leak into the "lat,lng" text.
            Locale.setDefault(Locale.FRANCE)
            val written = JSONObject()
            Helper.putLocation(written, "l", Location("").apply { latitude = 48.8674; longitude = -2.3521 })
            // The text has six decimals, a comma between the two numbers and the minus sign kept.
            // With a locale-aware format, FRANCE would have written 48,867400.
            assertEquals("48.867400,-2.352100", written.getString("l"))
        } finally {
            Locale.setDefault(default)
        }

        // In a, the spaces around both numbers are tolerated. b lacks a longitude, c has three
        // parts, d has a part that is not a number and e is null, so each of these reads as null.
        val p = parser("""{"a":" 48.8674 , 2.3521 ","b":"48.8674","c":"1,2,3","d":"x,2","e":null,"f":7}""")
        val read = HashMap<String, Location?>()
        // Each pass lands on a member name, and nextToken then moves onto its value. Each Helper
        // reader must leave the parser on its value's last token, so the next pass finds a name or
        // END_OBJECT.
        while (p.nextToken() != JsonToken.END_OBJECT) {
            val name = p.currentName()
            p.nextToken()
            // f is read after the locations. If any location reader went past its value, this
            // would not find the 7.
            if (name == "f") assertEquals(7, Helper.getInt(p)) else read[name] = Helper.getLocation(p)
        }
        assertEquals(48.8674, read["a"]!!.latitude, 0.0)
        assertEquals(2.3521, read["a"]!!.longitude, 0.0)
        for (name in listOf("b", "c", "d", "e")) assertNull(name, read[name])

        // Numbers without a constant are left out, order is kept, and the parser ends on the
        // array's end so the next member still reads.
        val q = parser("""{"p":[1,7,0,null,1],"n":null,"o":{"p":[2]},"z":5}""")
        val lists = HashMap<String, List<DevicePlatform>?>()
        var after = 0
        while (q.nextToken() != JsonToken.END_OBJECT) {
            val name = q.currentName()
            q.nextToken()
            if (name == "z") after = Helper.getInt(q) else lists[name] = Helper.getEnumList(q, DevicePlatform.NOT_DEFINED)
        }
        // Five entries give three constants in order. The two 1s give ANDROID at both ends, and of
        // 7, 0 and null only one survives, as NOT_DEFINED.
        assertEquals(listOf(DevicePlatform.ANDROID, DevicePlatform.NOT_DEFINED, DevicePlatform.ANDROID), lists["p"])
        assertNull(lists["n"])
        // o is an object rather than an array and reads as null. The reader must still skip all of
        // it, or z would not read as 5.
        assertNull(lists["o"])
        assertEquals(5, after)
        // 99 has no LogType, so the default given is returned.
        assertEquals(LogType.NOT_DEFINED, Helper.getEnum(parser("99"), LogType.NOT_DEFINED))
        // A known number wins over the default: 3 gives SPLASH even though SMALL was passed.
        assertEquals(AdFormat.SPLASH, Helper.getEnum(parser("3"), AdFormat.SMALL))

        val enums = JSONObject()
        Helper.putEnumList(enums, "p", listOf(DevicePlatform.IOS, DevicePlatform.ANDROID))
        // Each constant's number is written in list order: IOS as 2, then ANDROID as 1.
        assertEquals("[2,1]", enums.getJSONArray("p").toString())
    }

    @Test
    fun versionsAndElapsedTimesCount() {
        // Parts compare as numbers, not text: 36 beats 4, and 9 loses to 10.
        assertTrue(Helper.compareVersion("4.4.36.1900", "4.4.4") > 0)
        assertTrue(Helper.compareVersion("4.9", "4.10") < 0)
        assertTrue(Helper.compareVersion("4.4.36.1900", "4.4.36") > 0)
        // A missing part counts like 0, so a trailing .0 changes nothing. A nonzero extra part,
        // like .1900 above, ranks higher.
        assertEquals(0, Helper.compareVersion("4.4.36", "4.4.36.0"))
        assertTrue(Helper.compareVersion("4.4.37", "4.4.36.1900") > 0)
        // A null second version does not throw and ranks no higher than 0.1.
        assertTrue(Helper.compareVersion("0.1", null) >= 0)
        // The app's own version, as the configuration's update check and SessionRequest read it.
        assertEquals("4.4.36.1900", Helper.getVersionAndCode())

        // clear() zeroes seconds and milliseconds, so each offset below is exact. Times are in the
        // default time zone.
        val start = Calendar.getInstance().apply { clear(); set(2023, Calendar.JANUARY, 15, 10, 0) }.timeInMillis
        fun at(year: Int, month: Int, day: Int, hour: Int, minute: Int) =
            Calendar.getInstance().apply { clear(); set(year, month, day, hour, minute) }.timeInMillis
        val minute = 60_000L
        // 119 minutes is one whole hour plus 59 minutes, and the part hour is dropped, not
        // rounded.
        assertEquals(1L, Helper.getElapsedHours(start, start + 119 * minute))
        assertEquals(119L, Helper.getElapsedMinutes(start, start + 119 * minute))
        assertEquals(7_140L, Helper.getElapsedSeconds(start, start + 119 * minute))
        // 47 hours is one whole day.
        assertEquals(1L, Helper.getElapsedDays(start, start + 47 * 60 * minute))
        // The Date overloads give negative counts when the end comes before the start.
        assertEquals(-2L, Helper.getElapsedDays(Date(start + 2 * 24 * 60 * minute), Date(start)))
        assertEquals(-90L, Helper.getElapsedMinutes(Date(start + 90 * minute), Date(start)))
        // Months and years follow the calendar, not a fixed number of days.
        assertEquals(0L, Helper.getElapsedMonths(start, at(2023, Calendar.FEBRUARY, 15, 9, 59)))
        assertEquals(1L, Helper.getElapsedMonths(start, at(2023, Calendar.FEBRUARY, 15, 10, 0)))
        // 1 Feb to 1 Mar is 28 days, yet it counts as one month.
        assertEquals(1L, Helper.getElapsedMonths(at(2023, Calendar.FEBRUARY, 1, 0, 0), at(2023, Calendar.MARCH, 1, 0, 0)))
        assertEquals(-1L, Helper.getElapsedMonths(at(2023, Calendar.MARCH, 1, 0, 0), at(2023, Calendar.FEBRUARY, 1, 0, 0)))
        assertEquals(0L, Helper.getElapsedYears(start, at(2024, Calendar.JANUARY, 15, 9, 0)))
        assertEquals(1L, Helper.getElapsedYears(start, at(2024, Calendar.JANUARY, 15, 10, 0)))
        // Three months after 15 Jan 10:00 lands on 15 Apr at the same local time.
        assertEquals(Date(at(2023, Calendar.APRIL, 15, 10, 0)), Helper.addMonths(Date(start), 3))
    }
}
