/*
 * Sends a fuel station record, or one of its properties or confirmations, to the station API as
 * JSON, and separately uploads a station photo. The record save builds a Base64 location code from
 * a timestamp, coordinate offsets, the account id and alias, and signs the JSON body with a hash
 * keyed on the same timestamp and offsets. Each upload walks the configured API URLs in order and
 * stops at the first one that answers with HTTP 200 and a parseable status. Failures on the
 * primary URL surface to the caller, as an exception from the record save and through the callback
 * for photos.
 */
package com.veltania.gasnow.requests

import android.location.Location
import android.util.Base64
import android.util.Log
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.AnalyticsManager
import com.veltania.adnow.AnalyticsSettings
import com.veltania.adnow.entities.DevicePlatform
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.SSLHelper
import com.veltania.adnow.utilities.ServerException
import com.veltania.adnow.utilities.UriEncoder
import com.veltania.core.utilities.CoreUtilities
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.OpeningHoursType
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.entities.ValueType
import com.veltania.gasnow.utilities.Utilities
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class StationSaveRequest {
    companion object {
        private val TAG = StationSaveRequest::class.java.getSimpleName()

        /**
         * Shortcut that sends the whole station object; property type is irrelevant for OBJECT, so
         * NOT_DEFINED is passed.
         */
        suspend fun save(pushPin: StationPushPin, location: Location?) : Boolean {
            return save(pushPin, ItemType.OBJECT, PropertyType.NOT_DEFINED, location)
        }
        /**
         * Returns true when the server answered with status "Conflict", false for "OK" or when no
         * handled response arrived. Any other status, a non-200 code or a parse error from the
         * primary URL is rethrown to the caller.
         */
        suspend fun save(pushPin: StationPushPin, itemType: ItemType, propertyType: PropertyType, location: Location?) : Boolean {
            var conflict = false

            // All network and parsing work runs on the IO dispatcher; conflict is written inside
            // and read after the block finishes.
            withContext(Dispatchers.IO) {
                val date = Helper.toTimestamp(Date())

                val formatSymbols = DecimalFormatSymbols(Locale.US)
                val decimalFormat = DecimalFormat("#.000000", formatSymbols)
                decimalFormat.roundingMode = RoundingMode.HALF_EVEN

                // Rounds to six decimals with HALF_EVEN, e.g. 48.1234567 becomes "48.123457" and
                // then 48.123457; a missing location yields 0.0 for both coordinates.
                val latitude = decimalFormat.format(location?.latitude ?: 0).toDouble()
                val longitude = decimalFormat.format(location?.longitude ?: 0).toDouble()

                // Offsets from a fixed reference point, in millionths of a degree
                val x = (Math.rint((latitude - Consts.LATITUDE_ORIGIN) * 1000000.0)).toInt()
                // Example: a longitude 0.25 degrees above the origin gives y = 250000.
                val y = (Math.rint((longitude - Consts.LONGITUDE_ORIGIN) * 1000000.0)).toInt()

                // A null alias becomes an empty byte array, which is encoded below as a single
                // zero length byte.
                val alias = (AnalyticsSettings.account.alias ?: "").toByteArray(Charsets.UTF_8)

                // Capacity is fixed at 64 bytes; content beyond that makes ByteBuffer throw
                // BufferOverflowException. Little endian applies to the long and int fields
                // written next.
                val locationBuffer = ByteBuffer.allocate(64)
                locationBuffer.order(ByteOrder.LITTLE_ENDIAN)
                locationBuffer.putLong(date)
                locationBuffer.put(11)
                locationBuffer.put(DevicePlatform.ANDROID.value.toByte())
                locationBuffer.putInt(x)
                locationBuffer.putInt(y)
                // The date, x and y written here are the same values later used for the hash key,
                // so the URL code and the hash stay consistent.
                locationBuffer.put(Helper.toByteArray(AnalyticsManager.accountId))
                // The alias is length-prefixed with one byte so the reader can tell where it ends;
                // only the low eight bits of the size are kept.
                if (alias.isNotEmpty()) {
                    locationBuffer.put(alias.size.toByte())
                    locationBuffer.put(alias)
                } else {
                    locationBuffer.put(0.toByte())
                }
                // Copies only the bytes written so far (positions 0 to position-1) with absolute
                // gets, so unused capacity is not sent.
                val locationByteArray = ByteArray(locationBuffer.position()) { locationBuffer.get(it) }
                // NO_WRAP keeps the Base64 text on one line, which matters because it becomes a
                // URL query value.
                val locationCode = Base64.encodeToString(locationByteArray, Base64.NO_WRAP)

                val json = JSONObject()
                // The enum ordinal is the wire value, so ItemType order must not change.
                Helper.putInt(json, "item", itemType.ordinal)
                // OBJECT sends the whole pin; PROPERTY sends one changed field group; CONFIRMATION
                // sends only the date of the value being confirmed.
                if (itemType == ItemType.OBJECT) {
                    Helper.putObject(json, "object", pushPin)
                    Helper.putDouble(json, "accuracy", location?.accuracy?.toDouble() ?: 0.0)
                } else if (itemType == ItemType.PROPERTY) {
                    Helper.putUUID(json, "id", pushPin.id)
                    Helper.putInt(json, "property", propertyType.ordinal)
                    if (propertyType == PropertyType.PAYMENT) {
                        Helper.putLong(json, "payment", pushPin.payment.toLong())
                    } else if (propertyType == PropertyType.SERVICE) {
                        Helper.putLong(json, "service", pushPin.service.toLong())
                    } else if (propertyType == PropertyType.INFORMATION) {
                        Helper.putString(json, "address", pushPin.address)
                        Helper.putString(json, "postcode", pushPin.postcode)
                        Helper.putString(json, "city", pushPin.city)
                        Helper.putString(json, "phone", pushPin.phone)
                    } else if (propertyType == PropertyType.FUEL_PRICES) {
                        Helper.putList(json, "fuel_prices", pushPin.fuelPrices)
                    } else if (propertyType == PropertyType.OPENING_HOURS) {
                        // Opening hours are flattened to key to value strings, with a null value
                        // sent as empty text; an empty or null map omits the field.
                        pushPin.openingHours?.let {
                            if (it.isNotEmpty()) {
                                val openingHours = HashMap<String, String>()
                                it.forEach { (k, v) -> openingHours[k] = v.value ?: "" }
                                Helper.putMap(json, "opening_hours", openingHours)
                            }
                        }
                        // The logs are written whatever the state of openingHours above.
                        Helper.putHashMap(json, "opening_hours_logs", pushPin.openingHoursLogs)
                    }
                } else if (itemType == ItemType.CONFIRMATION) {
                    Helper.putUUID(json, "id", pushPin.id)
                    Helper.putInt(json, "property", propertyType.ordinal)
                    if (propertyType == PropertyType.PAYMENT) {
                        // The payment, service and information branches all send the accountDate
                        // of the matching value log, and send no date when none is found.
                        val valueLog = Utilities.getValueLog(ValueType.PAYMENT, pushPin.valueLogs)
                        if (valueLog != null) {
                            Helper.putDate(json, "date", valueLog.accountDate)
                        }
                    }
                    else if (propertyType == PropertyType.SERVICE) {
                        val valueLog = Utilities.getValueLog(ValueType.SERVICE, pushPin.valueLogs)
                        if (valueLog != null) {
                            Helper.putDate(json, "date", valueLog.accountDate)
                        }
                    }
                    else if (propertyType == PropertyType.INFORMATION) {
                        val valueLog = Utilities.getValueLog(ValueType.INFORMATION, pushPin.valueLogs)
                        if (valueLog != null) {
                            Helper.putDate(json, "date", valueLog.accountDate)
                        }
                    }
                    else if (propertyType == PropertyType.FUEL_PRICES) {
                        // Picks the newest non-null date across all fuel prices; entries without a
                        // date are skipped, and date stays null if none has one.
                        var date: Date? = null
                        if (pushPin.fuelPrices.isNotEmpty()) {
                            pushPin.fuelPrices.forEach { f ->
                                val logDate = f.date
                                if (logDate != null && (date == null || date!! < logDate)) {
                                    date = logDate
                                }
                            }

                            Helper.putDate(json, "date", date)
                        }
                    } else if (propertyType == PropertyType.OPENING_HOURS) {
                        var date: Date? = null
                        pushPin.openingHours?.let { openingHours ->
                            if (openingHours.isNotEmpty()) {
                                // Each opening hours key is mapped to its type, and the newest
                                // accountDate among the matching logs is sent.
                                openingHours.keys.forEach { k ->
                                    val valueType = OpeningHoursType.valueOfKey(k)

                                    val valueLog = Utilities.getValueLog(valueType, pushPin.openingHoursLogs)
                                    val logDate = valueLog?.accountDate
                                    if (logDate != null && ((date == null || date!! < logDate))) {
                                        date = logDate
                                    }
                                }

                                Helper.putDate(json, "date", date)
                            }
                        }
                    } else if (propertyType == PropertyType.REPORT) {
                        // REPORT confirms with the date of the attached note; no note means no
                        // date field.
                        val note = pushPin.note
                        if (note != null) {
                            Helper.putDate(json, "date", note.date)
                        }
                    }
                }

                // These exact bytes are both hashed and posted, so the body must not be rebuilt
                // between the two steps.
                val bytes = json.toString().toByteArray(Charsets.UTF_8)

                // Key material for the request hash
                val keyBuffer = ByteBuffer.allocate(64)
                keyBuffer.order(ByteOrder.LITTLE_ENDIAN)
                keyBuffer.putLong(date)
                // Unlike the location code, the account id goes in here as its UTF-8 string form
                // rather than through Helper.toByteArray.
                keyBuffer.put(AnalyticsManager.accountId.toString().toByteArray(Charsets.UTF_8))
                keyBuffer.putInt(x)
                keyBuffer.putInt(y)
                val keyByteArray = ByteArray(keyBuffer.position()) { keyBuffer.get(it) }
                val key = Helper.encryptBytes(keyByteArray)
                // The body hash travels in the Hash header, so any change to the body after this
                // line would invalidate it.
                val hash = Base64.encodeToString(CoreUtilities.hash(bytes, key), Base64.NO_WRAP)

                // Try each API URL in turn; only a failure of the primary URL is reported
                for (apiUrl in Consts.GAS_NOW_API_URLS) {
                    // The template takes the path as its first argument and the location code as
                    // its second; encoding is needed because Base64 can contain '+', '/' and '='.
                    val url = URL(String.format(apiUrl, "Station/", UriEncoder.encode(locationCode)))
                    Log.v(TAG, url.toString())
                    val urlConnection = url.openConnection() as HttpsURLConnection
                    try {
                        urlConnection.sslSocketFactory = SSLHelper.sslSocketFactory
                        // Connecting may take up to 10 seconds and reading up to 60 seconds before
                        // the attempt fails.
                        urlConnection.connectTimeout = 10000
                        urlConnection.readTimeout = 60000
                        urlConnection.setRequestProperty("Accept-Encoding", "gzip")
                        urlConnection.setRequestProperty("Content-Type", "application/json")
                        urlConnection.setRequestProperty("Hash", hash)
                        urlConnection.requestMethod = "POST"
                        urlConnection.doOutput = true

                        // The body must be fully written and closed before responseCode is read,
                        // since reading it completes the request.
                        val os = urlConnection.outputStream
                        os.write(bytes)
                        os.close()

                        // The exception thrown for the primary URL is caught below, logged and
                        // rethrown; other URLs just move on to the next one.
                        if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                            if (apiUrl == Consts.GAS_NOW_API_URL) {
                                throw ServerException("Invalid response code!", urlConnection.responseCode)
                            } else {
                                continue
                            }
                        }

                        // Because Accept-Encoding is set by hand, the response is unwrapped here
                        // only when the server reports gzip.
                        var inputStream = if (urlConnection.getHeaderField("Content-Encoding") != null && urlConnection.getHeaderField("Content-Encoding") == "gzip")
                            GZIPInputStream(urlConnection.inputStream)
                        else
                            urlConnection.inputStream
                        val factory = JsonFactory()
                        val parser = factory.createParser(inputStream)

                        var token = parser.nextToken()
                        // The response must be a JSON object; anything else raises a parse error
                        // handled like any other failure.
                        if (token == JsonToken.START_OBJECT) {
                            // Each iteration reads a field name, then advances to its value;
                            // fields other than status are skipped whole, nested content included.
                            while (parser.nextToken() !== JsonToken.END_OBJECT) {
                                val name = parser.currentName
                                token = parser.nextToken()
                                if (name == "status") {
                                    val status = Helper.getString(parser)
                                    if (status != "OK") {
                                        // Only "Conflict" is accepted besides "OK"; any other
                                        // status throws, which on a non-primary URL leads to the
                                        // next URL.
                                        conflict = when (status) {
                                            "Conflict" -> true
                                            else -> throw ServerException("Unexpected status: $status")
                                        }
                                    }
                                } else {
                                    Helper.parseIgnoreRecursive(parser)
                                }
                            }
                        } else {
                            throw JsonParseException(parser, "Unexpected token: $token", parser.currentLocation)
                        }
                        inputStream.close()

                        // The first URL that returns a readable response ends the loop, so later
                        // URLs are not contacted.
                        break
                    } catch (e: Exception) {
                        Log.v(TAG, e.localizedMessage ?: "")

                        if (apiUrl == Consts.GAS_NOW_API_URL) {
                            throw e
                        }
                    } finally {
                        // Runs on every path, including continue, break and rethrow, so each
                        // attempt releases its connection.
                        urlConnection.disconnect()
                    }
                }
            }

            // Stays false unless a handled response reported Conflict.
            return conflict
        }
        /**
         * Uploads raw photo bytes for the station id and reports the outcome through callback
         * instead of a return value: null on status "OK", a ServerException for another status, or
         * the exception raised on the primary URL.
         */
        suspend fun save(photoBytes: ByteArray, id : UUID, callback: (Exception?) -> Unit) {
            withContext(Dispatchers.IO) {
                for (apiUrl in Consts.GAS_NOW_API_URLS) {
                    // The photo endpoint is derived by replacing the literal "%1$s?p=%2$s"
                    // placeholder text in the template with a fixed path, so no query parameter is
                    // sent.
                    val url = URL(apiUrl.replace("%1\$s?p=%2\$s", "Station/Photo"))
                    Log.v(TAG, url.toString())
                    val urlConnection = url.openConnection() as HttpsURLConnection
                    try {
                        urlConnection.sslSocketFactory = SSLHelper.sslSocketFactory
                        urlConnection.connectTimeout = 10000
                        urlConnection.readTimeout = 60000
                        urlConnection.setRequestProperty("Accept-Encoding", "gzip")
                        urlConnection.setRequestProperty("Content-Type", "application/octet-stream")
                        // The station id travels in a header because the body holds only the image
                        // bytes.
                        urlConnection.setRequestProperty("Id", id.toString())
                        urlConnection.requestMethod = "POST"
                        urlConnection.doOutput = true

                        val os = urlConnection.outputStream
                        os.write(photoBytes)
                        os.close()

                        if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                            if (apiUrl == Consts.GAS_NOW_API_URL) {
                                // The primary URL reports a bad response code through callback and
                                // ends the whole upload; other URLs fall through to the next one.
                                callback(ServerException("Invalid response code!", urlConnection.responseCode))
                                return@withContext
                            }
                            continue
                        }

                        var inputStream = if (urlConnection.getHeaderField("Content-Encoding") != null && urlConnection.getHeaderField("Content-Encoding") == "gzip")
                            GZIPInputStream(urlConnection.inputStream)
                        else
                            urlConnection.inputStream
                        val factory = JsonFactory()
                        val parser = factory.createParser(inputStream)

                        // Holds a status failure so parsing can finish and close the stream before
                        // the callback runs.
                        var e: ServerException? = null

                        var token = parser.nextToken()
                        if (token == JsonToken.START_OBJECT) {
                            while (parser.nextToken() !== JsonToken.END_OBJECT) {
                                val name = parser.currentName
                                token = parser.nextToken()
                                if (name == "status") {
                                    val status = Helper.getString(parser)
                                    if (status != "OK") {
                                        e = ServerException("Unexpected status: $status")
                                    }
                                } else {
                                    Helper.parseIgnoreRecursive(parser)
                                }
                            }
                        } else {
                            throw JsonParseException(parser, "Unexpected token: $token", parser?.currentLocation)
                        }
                        inputStream.close()

                        // The callback runs once per successful exchange, with null when the
                        // status was "OK".
                        callback(e)

                        break
                    } catch (e: Exception) {
                        Log.v(TAG, e.localizedMessage ?: "")

                        // Only the primary URL's exception reaches the callback; errors on other
                        // URLs are logged and the loop goes on.
                        if (apiUrl == Consts.GAS_NOW_API_URL) {
                            callback(e)
                            return@withContext
                        }
                    } finally {
                        urlConnection.disconnect()
                    }
                }
            }
        }
    }

    /**
     * Ordinals are sent as the "item" value, so entries must keep their order.
     */
    enum class ItemType {
        NOT_DEFINED, OBJECT, PROPERTY, CONFIRMATION
    }
    /**
     * Ordinals are sent as the "property" value; adding or reordering entries changes what the
     * server receives.
     */
    enum class PropertyType {
        NOT_DEFINED, REPORT, PAYMENT, SERVICE, INFORMATION, FUEL_PRICES, OPENING_HOURS
    }
}
