/*
 * Fetches a gas station's note history by trying a list of API endpoints in order. query packs a
 * timestamp, account data, an optional alias, the station id and a preview flag into a
 * little-endian blob, Base64-encodes it into each endpoint URL, and stops at the first HTTP 200.
 * That response is un-gzipped if flagged, then unmasked with a key built from the request URL, the
 * same timestamp and the account id, and handed to parseHistory.
 */
package com.veltania.gasnow.requests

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
import com.veltania.core.utilities.XorInputStream
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.NoteHistory
import com.veltania.gasnow.utilities.toByte
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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

class NoteHistoryRequest {
    companion object {
        private val TAG = NoteHistoryRequest::class.java.simpleName

        /**
         * Throws JsonParseException unless the first token starts a JSON array; the elements are
         * then mapped to NoteHistory by Helper.getList.
         */
        @Throws(IOException::class, ParseException::class)
        internal fun parseHistory(inputStream: InputStream): List<NoteHistory> {
            val jsonParser = JsonFactory().createParser(inputStream)
            val token = jsonParser.nextToken()
            if (token != JsonToken.START_ARRAY) {
                throw JsonParseException(jsonParser, "Unexpected token: $token", jsonParser.currentLocation)
            }

            val result = Helper.getList(jsonParser, NoteHistory::class.java)
            jsonParser.close()

            return result
        }

        /**
         * Failures on endpoints other than Consts.GAS_NOW_API_URL are logged and skipped; if no
         * endpoint succeeds and nothing is rethrown, an empty list is returned.
         */
        suspend fun query(gasStationId: UUID, isPreview: Boolean): List<NoteHistory> {
            var result: List<NoteHistory>? = null

            withContext(Dispatchers.IO) {
                // The same now goes into the query and into the response key, so both must use
                // this one value.
                val now = Helper.toTimestamp(Date())
                val accountIdBytes = Helper.toByteArray(AnalyticsManager.getAccountId())
                val aliasBytes = AnalyticsSettings.account.alias?.toByteArray()

                // Any write past 72 bytes throws BufferOverflowException, which bounds the alias
                // together with the other fields.
                val byteBuffer = ByteBuffer.allocate(72)
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                byteBuffer.putLong(now)
                byteBuffer.put(2)
                byteBuffer.put(DevicePlatform.ANDROID.value.toByte()) //Device platform
                byteBuffer.put(accountIdBytes) //Account ID
                // The alias is prefixed with its length in one byte; a missing alias is written as
                // a single zero byte.
                aliasBytes?.let {
                    byteBuffer.put(aliasBytes.size.toByte()) //Alias size
                    byteBuffer.put(aliasBytes) //Alias
                } ?: run { byteBuffer.put(0) }
                byteBuffer.put(Helper.toByteArray(gasStationId)) //GasStation id
                byteBuffer.put(isPreview.toByte()) //Preview
                // position() equals the bytes written, so only those are copied out after rewind,
                // not the full 72.
                val length = byteBuffer.position()
                val queryBytes = ByteArray(length)
                byteBuffer.rewind()
                byteBuffer.get(queryBytes, 0, length)
                val query = Base64.encodeToString(queryBytes, Base64.NO_WRAP)

                for (apiUrl in Consts.GAS_NOW_API_URLS) {
                    val requestUrl = String.format(apiUrl, "NoteHistory", UriEncoder.encode(query!!))
                    Log.v(TAG, requestUrl)

                    val url = URL(requestUrl)
                    val urlConnection = url.openConnection() as HttpsURLConnection
                    try {
                        urlConnection.sslSocketFactory = SSLHelper.sslSocketFactory
                        urlConnection.connectTimeout = 10000
                        urlConnection.readTimeout = 60000
                        urlConnection.setRequestProperty("Accept-Encoding", "gzip")
                        urlConnection.setRequestProperty("Content-Type", "application/json")
                        // Reading responseCode sends the request; I/O errors here go to the catch
                        // below.
                        val responseCode = urlConnection.responseCode
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // The key seed is 8 timestamp bytes followed by the account id bytes;
                            // an account id longer than 16 bytes would overflow this buffer.
                            val shaByteBuffer = ByteBuffer.allocate(24)
                            shaByteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                            shaByteBuffer.putLong(now) //Timestamp
                            shaByteBuffer.put(accountIdBytes) //Account ID
                            val sha = shaByteBuffer.array()
                            val requestUrlBytes = requestUrl.toByteArray()
                            // URL byte i is XORed with seed byte i mod 24, so URL byte 25 uses
                            // seed byte 1; the masked URL becomes the response key.
                            for (i in requestUrlBytes.indices) {
                                requestUrlBytes[i] =
                                    (requestUrlBytes[i].toInt() xor sha[i % sha.size].toInt()).toByte()
                            }

                            var applicationContent = urlConnection.inputStream
                            val contentEncoding = urlConnection.getHeaderField("Content-Encoding")
                            if (contentEncoding != null && contentEncoding == "gzip"){
                                applicationContent = GZIPInputStream(applicationContent)
                            }

                            // Gzip is unwrapped first, so unmasking applies to the decompressed
                            // bytes.
                            val xorInputStream = XorInputStream(applicationContent, requestUrlBytes)
                            result = parseHistory(xorInputStream)
                            xorInputStream.close()
                            break
                        }

                        // Only the endpoint equal to Consts.GAS_NOW_API_URL fails hard on a
                        // non-200 code; the others move on to the next URL.
                        if (apiUrl == Consts.GAS_NOW_API_URL) {
                            throw ServerException("Invalid response code!", urlConnection.responseCode)
                        }
                    } catch (ex : Exception) {
                        Log.v(TAG, ex.localizedMessage ?: "")
                        if (apiUrl == Consts.GAS_NOW_API_URL) {
                            throw ex
                        }
                    } finally {
                        // Runs after success, failure and break alike.
                        urlConnection.disconnect()
                    }
                }
            }

            return result ?: emptyList()
        }
    }
}
