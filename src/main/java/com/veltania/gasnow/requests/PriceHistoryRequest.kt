/*
 * Fetches a gas station's fuel price history from the API. query packs the request into a
 * little-endian byte block, Base64-encodes it into the URL, and tries each URL format in turn
 * until one answers HTTP 200. The response body, gzip-decoded when flagged, is XORed with a key
 * built from the URL text, the request timestamp and the account bytes, then read by parseHistory
 * as a JSON array. Errors on the format equal to Consts.GAS_NOW_API_URL propagate; errors on other
 * formats are logged and skipped.
 */
package com.veltania.gasnow.requests

import android.util.Base64
import android.util.Log
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.AnalyticsManager
import com.veltania.adnow.entities.DevicePlatform
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.SSLHelper
import com.veltania.adnow.utilities.ServerException
import com.veltania.adnow.utilities.UriEncoder
import com.veltania.core.utilities.XorInputStream
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.FuelPriceHistory
import com.veltania.gasnow.utilities.toByte
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.ParseException
import java.util.Date
import java.util.UUID
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlin.experimental.xor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PriceHistoryRequest {
    companion object {
        private val TAG = PriceHistoryRequest::class.java.simpleName

        @Throws(IOException::class, ParseException::class)
        private fun parseHistory(inputStream: InputStream): List<FuelPriceHistory> {
            val parser = JsonFactory().createParser(inputStream)
            var token = parser.nextToken()
            // The body must be a top-level JSON array, otherwise parsing stops with
            // JsonParseException.
            if (token != JsonToken.START_ARRAY) {
                throw JsonParseException(parser, "Unexpected token: $token", parser.currentLocation)
            }
            val list = Helper.getList(parser, FuelPriceHistory::class.java)
            parser.close()
            return list
        }

        /**
         * Returns an empty list when no URL produced a parsed result.
         */
        suspend fun query(gasStationId: UUID, isPreview: Boolean): List<FuelPriceHistory> {
            var result: List<FuelPriceHistory>? = null
            withContext(Dispatchers.IO) {
                val now = Helper.toTimestamp(Date())
                val accountId = Helper.toByteArray(AnalyticsManager.accountId)
                // Layout is timestamp (8 bytes), two single bytes, accountId, gasStationId and the
                // preview flag; arrays too large for the 64-byte buffer throw
                // BufferOverflowException.
                val byteArray = ByteBuffer.allocate(64).run {
                    order(ByteOrder.LITTLE_ENDIAN)
                    putLong(now)
                    put(1.toByte())
                    put(DevicePlatform.ANDROID.value.toByte()) // platform
                    put(accountId) // accountId
                    put(Helper.toByteArray(gasStationId)) // gasStationId
                    put(isPreview.toByte())
                    // Copies only the bytes written. With 16-byte ids, for example, position is
                    // 8+1+1+16+16+1 = 43, so 43 bytes get encoded.
                    ByteArray(position()).also {
                        rewind()
                        get(it, 0, it.size)
                    }
                }
                val encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP)
                for (urlFormat in Consts.GAS_NOW_API_URLS) {
                    // The Base64 text can hold '+', '/' and '=', so it is URI-encoded before going
                    // into the format.
                    val url = String.format(urlFormat, "PriceHistory", UriEncoder.encode(encoded))
                    Log.v(TAG, url)
                    val connection = URL(url).openConnection() as HttpsURLConnection
                    try {
                        connection.sslSocketFactory = SSLHelper.sslSocketFactory
                        connection.connectTimeout = 10000
                        connection.readTimeout = 60000
                        connection.setRequestProperty("Accept-Encoding", "gzip")
                        connection.setRequestProperty("Content-Type", "application/json")
                        // Reading responseCode is what sends the request.
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                            if (urlFormat == Consts.GAS_NOW_API_URL) {
                                throw ServerException("Invalid response code!", connection.responseCode)
                            }
                            continue
                        }
                        // Holds the same timestamp and accountId as the request; array() returns
                        // all 24 bytes even when accountId fills less than 16.
                        val gammaKeyBytes = ByteBuffer.allocate(24).run {
                            order(ByteOrder.LITTLE_ENDIAN)
                            putLong(now)
                            put(accountId)
                            array()
                        }
                        val keyBytes = url.toByteArray(Charsets.UTF_8)
                        // Key byte i is URL byte i XOR gamma byte i % 24, so URL byte 30 pairs
                        // with gamma byte 6; the key is as long as the URL.
                        for (i in keyBytes.indices) {
                            keyBytes[i] = keyBytes[i].xor(gammaKeyBytes[i % gammaKeyBytes.size])
                        }
                        val inputStream = connection.inputStream
                        // Gzip is undone first, so the XOR key applies to the decompressed bytes.
                        val stream = if (connection.getHeaderField("Content-Encoding")?.takeIf { it == "gzip" } != null) {
                            XorInputStream(GZIPInputStream(inputStream), keyBytes)
                        } else {
                            XorInputStream(inputStream, keyBytes)
                        }
                        result = parseHistory(stream)
                        stream.close()
                    } catch (e: Exception) {
                        // Logged and skipped for fallback URLs; the primary URL's error is
                        // rethrown.
                        Log.v(TAG, e.localizedMessage ?: "")
                        if (urlFormat == Consts.GAS_NOW_API_URL) {
                            throw e
                        }
                        continue
                    } finally {
                        // Runs on success, on continue and on rethrow alike.
                        connection.disconnect()
                    }
                    // The first successful URL ends the loop; later formats are not tried.
                    break
                }
            }
            return result ?: emptyList()
        }
    }
}
