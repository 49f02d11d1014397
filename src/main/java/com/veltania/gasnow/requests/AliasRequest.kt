/*
 * Sends an alias to the service in one of two modes, checking it or saving it, and returns an
 * alias on success or null. query builds a Base64 query parameter from a timestamp, the platform
 * and the account id. It builds a JSON string body and signs that body with a Hash header whose
 * key comes from the same timestamp and account id. It then tries each URL in
 * Consts.GAS_NOW_API_URLS in order and stops after the first response that parses. Failures at
 * other URLs are logged and skipped, while failures at Consts.GAS_NOW_API_URL are thrown to the
 * caller.
 */
package com.veltania.gasnow.requests

import android.util.Base64
import android.util.Log
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.AnalyticsManager
import com.veltania.adnow.entities.DevicePlatform
import com.veltania.adnow.utilities.ApplicationException
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.SSLHelper
import com.veltania.adnow.utilities.ServerException
import com.veltania.adnow.utilities.UriEncoder
import com.veltania.core.utilities.CoreUtilities
import com.veltania.gasnow.entities.Consts
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AliasRequest {
    /**
     * The mode picks both the endpoint path and how the response fills the result: CHECK returns
     * the input alias on status OK, and SAVE returns the response's alias field.
     */
    enum class RequestMode { CHECK, SAVE }

    companion object {

        private val logTag = AliasRequest::class.java.simpleName

        /**
         * The network work runs on Dispatchers.IO. result stays null when no URL gives a usable
         * answer, when CHECK gets a non-OK status, or when a SAVE response has no alias field.
         */
        suspend fun query(mode: RequestMode, alias: String): String? {

            var result: String? = null

            run {

                withContext(Dispatchers.IO) {

                    // One timestamp feeds both the query parameter and the hash key, so both carry
                    // the same moment.
                    val timestamp = Helper.toTimestamp(Date())

                    // The 32-byte buffer holds 8 timestamp bytes, two single bytes and the account
                    // id bytes, so those account id bytes must fit in the remaining 22 or put
                    // throws BufferOverflowException.
                    var byteBuffer = ByteBuffer.allocate(32)
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                    byteBuffer.putLong(timestamp)
                    byteBuffer.put(10)
                    byteBuffer.put(DevicePlatform.ANDROID.value.toByte())
                    byteBuffer.put(Helper.toByteArray(AnalyticsManager.accountId))
                    // Only the written bytes are copied: the array is sized from position, and
                    // then rewind moves position back to 0 for the read.
                    var byteArray = ByteArray(byteBuffer.position())
                    byteBuffer.rewind()
                    byteBuffer.get(byteArray, 0, byteArray.size)
                    val base64Request = Base64.encodeToString(byteArray, Base64.NO_WRAP)

                    // Backslashes are doubled before quotes are escaped, so the backslashes added
                    // for quotes are not doubled again; for example, the alias a"b becomes the
                    // JSON text "a\"b".
                    val json = String.format("\"%s\"", alias.replace("\\", "\\\\").replace("\"", "\\\""))
                        .toByteArray(charset = Charsets.UTF_8)

                    // The key bytes use the account id's toString text rather than the bytes sent
                    // in the request, and the 8 timestamp bytes plus that text must fit in 64
                    // bytes.
                    byteBuffer = ByteBuffer.allocate(64)
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                    byteBuffer.putLong(timestamp)
                    byteBuffer.put(AnalyticsManager.accountId.toString().toByteArray(charset = Charsets.UTF_8))
                    byteArray = ByteArray(byteBuffer.position())
                    byteBuffer.rewind()
                    byteBuffer.get(byteArray, 0, byteArray.size)
                    val key = Helper.encryptBytes(byteArray)

                    // The header is derived from the exact body bytes under this key, so json must
                    // not change after this point.
                    val base64Key = Base64.encodeToString(CoreUtilities.hash(json, key), Base64.NO_WRAP)

                    for (url in Consts.GAS_NOW_API_URLS) {

                        // The URL template receives the endpoint path first and the encoded
                        // request second.
                        val formattedUrl = String.format(url, when (mode) {
                            RequestMode.CHECK -> "AliasExists/"
                            RequestMode.SAVE -> "Alias/"
                        }, UriEncoder.encode(base64Request))
                        val realUrl = URL(formattedUrl)
                        Log.v(logTag, realUrl.toString())

                        val connection = realUrl.openConnection() as HttpsURLConnection
                        try {
                            connection.sslSocketFactory = SSLHelper.getSslSocketFactory()
                            connection.connectTimeout = 10000
                            connection.readTimeout = 60000
                            connection.setRequestProperty("Accept-Encoding", "gzip")
                            connection.setRequestProperty("Content-Type", "application/json")
                            connection.setRequestProperty("Hash", base64Key)
                            connection.requestMethod = "POST"
                            connection.doOutput = true

                            var outputStream = connection.outputStream
                            outputStream.write(json)
                            outputStream.close()

                            // A non-200 answer from Consts.GAS_NOW_API_URL is an error for the
                            // caller, while from any other URL the loop moves on to the next one.
                            if (connection.responseCode != 200) {

                                if (url == Consts.GAS_NOW_API_URL) {
                                    throw ServerException("Invalid response code!", connection.responseCode)
                                }

                                continue
                            }

                            var inputStream = connection.inputStream
                            // The body is unzipped only when the server reports that it sent gzip,
                            // because Accept-Encoding only asks for gzip and does not force it.
                            connection.getHeaderField("Content-Encoding")?.let { contentEncoding ->
                                if (contentEncoding == "gzip") {
                                    inputStream = GZIPInputStream(inputStream)
                                }
                            }

                            val jsonParser = JsonFactory().createParser(inputStream)
                            var jsonToken = jsonParser.nextToken()
                            // The response must be a single JSON object, and anything else is
                            // thrown as a parse error.
                            if (jsonToken != JsonToken.START_OBJECT) {
                                throw JsonParseException(jsonParser, "Unexpected token: $jsonToken", jsonParser.currentLocation)
                            }

                            while (true) {
                                jsonToken = jsonParser.nextToken()
                                if (jsonToken == JsonToken.END_OBJECT) {
                                    break
                                } else {
                                    // Each field name is read first, and then the parser moves to
                                    // its value. Any field other than status or alias is skipped
                                    // whole by parseIgnoreRecursive, so nested values don't throw
                                    // the loop out of step.
                                    val name = jsonParser.currentName
                                    jsonParser.nextToken()

                                    if (name == "status") {
                                        val status = Helper.getString(jsonParser)
                                        if (status == "OK") {

                                            // CHECK reports the alias it sent, because the
                                            // response only confirms it.
                                            if (mode == RequestMode.CHECK) {
                                                result = alias
                                            }

                                            continue

                                        } else {

                                            Log.v(logTag, "status: $status")

                                            // A non-OK status fails SAVE, while CHECK leaves
                                            // result as it was.
                                            when (mode) {

                                                RequestMode.SAVE -> throw ApplicationException("Invalid status: $status")

                                                else -> continue
                                            }
                                        }
                                    } else if (name == "alias") {
                                        if (mode == RequestMode.SAVE) {
                                            result = Helper.getString(jsonParser)
                                        }
                                        continue
                                    }

                                    Helper.parseIgnoreRecursive(jsonParser)
                                }
                            }

                            inputStream.close()

                            // Stops after the first URL whose response was fully parsed.
                            break

                        } catch (e: Exception) {

                            // Exceptions from other URLs are only logged, so the loop goes on to
                            // the next URL, while those from Consts.GAS_NOW_API_URL reach the
                            // caller.
                            Log.v(logTag, e.localizedMessage ?: "")

                            if (url == Consts.GAS_NOW_API_URL) {
                                throw e
                            }
                        } finally {
                            // This runs on every exit from the attempt, including continue and
                            // break, so each attempt releases its connection.
                            connection.disconnect()
                        }
                    }
                }
            }

            return result
        }
    }
}
