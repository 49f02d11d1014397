/*
 * Sends notification data to the server over HTTPS: save uploads a Notification for the current
 * account and device, and query posts the device's rounded position along with the stored
 * notification settings. Both methods run on the IO dispatcher and follow the same steps. They
 * pack a little-endian key into a 64-byte buffer, which goes Base64- and URL-encoded into the URL.
 * They build a second buffer, turn it into a signing key and sign the exact JSON body into a
 * "Hash" header. Then they POST to each address in Consts.GAS_NOW_API_URLS in turn until one
 * succeeds.
 */
package com.veltania.gasnow.requests

import android.location.Location
import android.util.Base64
import android.util.Log
import com.veltania.adnow.AnalyticsManager
import com.veltania.adnow.AnalyticsSettings
import com.veltania.adnow.entities.DevicePlatform
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.SSLHelper
import com.veltania.adnow.utilities.ServerException
import com.veltania.adnow.utilities.UriEncoder
import com.veltania.core.utilities.CoreUtilities
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.Notification
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.math.RoundingMode
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NotificationRequest {
    companion object {
        private val TAG = NotificationRequest::class.java.simpleName

        /**
         * Returns true only when an address answers 200 with a JSON body whose "status" is "OK".
         * It returns false if the address list is empty or every address other than
         * Consts.GAS_NOW_API_URL fails. It throws if that address fails.
         */
        suspend fun save(notification: Notification): Boolean {
            return withContext(Dispatchers.IO) {
                val timestamp = Helper.toTimestamp(Date())
                val accountId = AnalyticsManager.getAccountId()
                val deviceId = AnalyticsSettings.getDevice().id

                // Fixed part is 8 timestamp bytes plus 2 single bytes, so the account and device
                // id bytes together must fit in the remaining 54 bytes; anything longer throws
                // BufferOverflowException before any request is made.
                val keyBuffer: ByteBuffer = ByteBuffer.allocate(64)
                keyBuffer.order(ByteOrder.LITTLE_ENDIAN)
                keyBuffer.putLong(timestamp)
                keyBuffer.put(10.toByte())
                keyBuffer.put(DevicePlatform.ANDROID.value.toByte())
                keyBuffer.put(Helper.toByteArray(accountId))
                keyBuffer.put(Helper.toByteArray(deviceId))

                // position() is the number of bytes written; rewind() moves back to 0 so exactly
                // those bytes, not the unused tail of the 64, are copied out.
                val keyLength = keyBuffer.position()
                val keyArray = ByteArray(keyLength)
                keyBuffer.rewind()
                keyBuffer.get(keyArray, 0, keyLength)

                // NO_WRAP keeps the output on one line, so no newline ends up in the URL.
                val encodedKey = Base64.encodeToString(keyArray, Base64.NO_WRAP)

                val json = Helper.getJsonString(notification)
                val jsonBytes = json.toByteArray()

                // This buffer holds the account id as decimal text, while the key buffer holds
                // Helper.toByteArray of it, so the two encodings differ.
                val hashBuffer: ByteBuffer = ByteBuffer.allocate(64)
                hashBuffer.order(ByteOrder.LITTLE_ENDIAN)
                hashBuffer.putLong(timestamp)
                hashBuffer.put(accountId.toString().toByteArray())

                val hashLength = hashBuffer.position()
                val hashArray = ByteArray(hashLength)
                hashBuffer.rewind()
                hashBuffer.get(hashArray, 0, hashLength)

                val key = Helper.encryptBytes(hashArray)
                // The hash covers jsonBytes exactly as written to the stream below, so the body
                // must not be re-serialized or changed after this point.
                val hashBytes = CoreUtilities.hash(jsonBytes, key)
                val encodedHash = Base64.encodeToString(hashBytes, Base64.NO_WRAP)

                var success = false

                // The label lets the success path leave the loop from inside try; the finally
                // block still runs and disconnects first.
                connections@ for (apiUrl in Consts.GAS_NOW_API_URLS) {
                    val urlString = String.format(apiUrl, "Notification/", UriEncoder.encode(encodedKey))

                    val url = URL(urlString)

                    Log.v(TAG, url.toString())

                    val connection = url.openConnection() as HttpsURLConnection

                    try {
                        connection.sslSocketFactory = SSLHelper.sslSocketFactory
                        connection.connectTimeout = 30000 // 30 seconds
                        connection.readTimeout = 60000 // 60 seconds
                        // Asking for gzip is why the response stream below must be unwrapped when
                        // the server honours it.
                        connection.setRequestProperty("Accept-Encoding", "gzip")
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.setRequestProperty("Hash", encodedHash)
                        connection.requestMethod = "POST"
                        connection.doOutput = true

                        val outputStream = connection.outputStream
                        outputStream.write(jsonBytes)
                        outputStream.close()

                        // A non-200 reply from a fallback address moves to the next one. From
                        // Consts.GAS_NOW_API_URL it throws, and the catch below rethrows it, so
                        // addresses after that one in the list are never tried.
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                            if (apiUrl != Consts.GAS_NOW_API_URL)
                                continue

                            throw ServerException("Invalid response code!", connection.responseCode)
                        }

                        val contentEncoding = connection.getHeaderField("Content-Encoding")
                        // Only the exact header value "gzip" is decompressed; any other encoding
                        // is read as is.
                        val stream = if (contentEncoding != null && contentEncoding == "gzip") {
                            GZIPInputStream(connection.inputStream)
                        } else {
                            connection.inputStream
                        }

                        BufferedReader(stream.reader(), 8192).use { reader ->
                            val jsonObject = JSONObject(reader.readText())
                            // JSONObject.get throws when "status" is missing; that exception is
                            // handled by the catch below like a network failure.
                            success = jsonObject.get("status") == "OK"
                        }

                        break@connections
                    } catch (e: Exception) {
                        // Exceptions here include timeouts, connection errors, bad JSON and the
                        // ServerException thrown above.
                        Log.v(TAG, e.localizedMessage ?: "")

                        if (apiUrl != Consts.GAS_NOW_API_URL)
                            continue

                        throw e
                    } finally {
                        connection.disconnect()
                    }
                }

                success
            }
        }

        /**
         * Returns nothing: success means the chosen address answered 200, and the response body is
         * never read. Failures follow the same address rules as save.
         */
        suspend fun query(location: Location) {
            withContext(Dispatchers.IO) {
                val timestamp = Helper.toTimestamp(Date())

                val formatter = DecimalFormat("#.000000", DecimalFormatSymbols(Locale.US)).apply {
                    roundingMode = RoundingMode.HALF_EVEN
                }
                val latitude = formatter.format(location.latitude).toDouble()
                val longitude = formatter.format(location.longitude).toDouble()

                // The offset from the origin is scaled to millionths of a degree. If the origin
                // were 10.0, 12.345679 would give 2345679. Even 360 degrees gives 360,000,000,
                // which fits in an Int.
                val latitudeKey = round(1_000_000 * (latitude - Consts.LATITUDE_ORIGIN)).toInt()
                val longitudeKey = round(1_000_000 * (longitude - Consts.LONGITUDE_ORIGIN)).toInt()

                val notification = ApplicationSettings.notification

                val keyBuffer: ByteBuffer = ByteBuffer.allocate(64)
                keyBuffer.order(ByteOrder.LITTLE_ENDIAN)
                keyBuffer.putLong(timestamp)
                keyBuffer.put(10.toByte())
                keyBuffer.put(DevicePlatform.ANDROID.value.toByte())
                keyBuffer.putInt(latitudeKey)
                keyBuffer.putInt(longitudeKey)
                // After 18 fixed bytes and the trailing radius byte, the id bytes may take at most
                // 45 of the 64.
                keyBuffer.put(Helper.toByteArray(notification.id))
                // toByte keeps only the low 8 bits, so a radius above 127 wraps; an Int of 300
                // becomes 44.
                keyBuffer.put((ApplicationSettings.alertRadius).toByte())

                val keyLength = keyBuffer.position()
                val keyArray = ByteArray(keyLength)
                keyBuffer.rewind()
                keyBuffer.get(keyArray, 0, keyLength)

                val encodedKey = Base64.encodeToString(keyArray, Base64.NO_WRAP)

                // The body is the list of favorite ids when favoritesOnly is set, otherwise an
                // empty JSON array, and it is hashed either way.
                val jsonBytes = if (notification.favoritesOnly) {
                    val favoriteIds = ApplicationSettings.favorites.map { it.id }
                    val json = Helper.getJsonString(favoriteIds)
                    json.toByteArray()
                } else {
                    val json = "[]"
                    json.toByteArray()
                }

                // The id is written here as text, 8 + 4 + 4 bytes are fixed, so its text form must
                // fit in 48 bytes.
                val hashBuffer: ByteBuffer = ByteBuffer.allocate(64)
                hashBuffer.order(ByteOrder.LITTLE_ENDIAN)
                hashBuffer.putLong(timestamp)
                hashBuffer.put(notification.id.toString().toByteArray())
                hashBuffer.putInt(latitudeKey)
                hashBuffer.putInt(longitudeKey)

                val hashLength = hashBuffer.position()
                val hashArray = ByteArray(hashLength)
                hashBuffer.rewind()
                hashBuffer.get(hashArray, 0, hashLength)

                val key = Helper.encryptBytes(hashArray)
                val hashBytes = CoreUtilities.hash(jsonBytes, key)
                val encodedHash = Base64.encodeToString(hashBytes, Base64.NO_WRAP)

                connections@ for (apiUrl in Consts.GAS_NOW_API_URLS) {
                    val urlString = String.format(
                        apiUrl,
                        "Notification/Query",
                        UriEncoder.encode(encodedKey)
                    )

                    val url = URL(urlString)

                    Log.v(TAG, url.toString())

                    val connection = url.openConnection() as HttpsURLConnection

                    try {
                        connection.sslSocketFactory = SSLHelper.sslSocketFactory
                        // Connect timeout is 10 seconds here, against 30 seconds in save.
                        connection.connectTimeout = 10000 // 10 seconds
                        connection.readTimeout = 60000 // 60 seconds
                        connection.setRequestProperty("Accept-Encoding", "gzip")
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.setRequestProperty("Hash", encodedHash)
                        connection.requestMethod = "POST"
                        connection.doOutput = true

                        val outputStream = connection.outputStream
                        outputStream.write(jsonBytes)
                        outputStream.close()

                        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                            if (apiUrl != Consts.GAS_NOW_API_URL)
                                continue

                            throw ServerException("Invalid response code!", connection.responseCode)
                        }
                        // Reaching this line means a 200 answer; the finally block then
                        // disconnects and the method returns.
                        break@connections
                    } catch (e: Exception) {
                        Log.v(TAG, e.localizedMessage ?: "")

                        if (apiUrl != Consts.GAS_NOW_API_URL)
                            continue

                        throw e
                    } finally {
                        connection.disconnect()
                    }
                }
            }
        }
    }
}
