/*
 * Opens an ad session on the IO dispatcher by packing a binary descriptor into the URL and posting
 * the sessions list as JSON. The descriptor is written little-endian into a 50-byte buffer,
 * trimmed to its written length and Base64-encoded. Each pattern in Consts.AD_SERVICE_URLS is then
 * tried in order, and the first HTTP 200 reply whose JSON starts with an object is parsed into a
 * SessionResponse and ends the loop. Failures on the pattern equal to Consts.AD_SERVICE_URL are
 * rethrown, while failures on other patterns are logged and the next pattern is tried.
 */
package com.veltania.adnow

import android.util.Base64
import android.util.Log
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.entities.Consts
import com.veltania.adnow.entities.DevicePlatform
import com.veltania.adnow.entities.SessionResponse
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.SSLHelper
import com.veltania.adnow.utilities.ServerException
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SessionRequest {

    companion object {

        private val TAG = SessionRequest::class.java.simpleName

        suspend fun query(sessionTaskParameter: SessionRequestParameter): SessionResponse? {

            return withContext(Dispatchers.IO) {

                val versionAndCode = Helper.getVersionAndCode()

                var byteBuffer: ByteBuffer? = null

                // The capacity is fixed at 50 bytes. If the fields below need more room,
                // ByteBuffer throws BufferOverflowException, which this method does not catch.
                byteBuffer = ByteBuffer.allocate(50)

                byteBuffer!!.order(ByteOrder.LITTLE_ENDIAN)
                // The fixed header takes 12 bytes (2 + 2 + 8) before the identifier, whose length
                // depends on Helper.toByteArray.
                byteBuffer.putShort(100.toShort()) // 2 bytes
                byteBuffer.putShort(3.toShort()) // 2 bytes
                byteBuffer.putLong(Helper.toTicks(Date())) // 8 bytes
                byteBuffer.put(Helper.toByteArray(sessionTaskParameter.identifier))
                // The length is written as one byte ahead of the text, and toByte keeps only the
                // low 8 bits, so a length of 300 would be written as 44.
                byteBuffer.put(versionAndCode.length.toByte()) // 1 byte
                byteBuffer.put(versionAndCode.toByteArray(Helper.Charset_UTF8()))

                // The platform, flags, language and country block is appended only when at least
                // one ad size is requested. Otherwise the descriptor ends after the version text.
                if (sessionTaskParameter.requestSmallAds || sessionTaskParameter.requestBigAds) {
                    byteBuffer.putShort(DevicePlatform.ANDROID.value.toShort()) // 2 bytes
                    byteBuffer.put(if (sessionTaskParameter.requestSmallAds) 1.toByte() else 0.toByte()) // 1 byte
                    byteBuffer.put(if (sessionTaskParameter.requestBigAds) 1.toByte() else 0.toByte()) // 1 byte
                    val language = Helper.getLanguage()
                    byteBuffer.put(language!!.toByteArray(Helper.Charset_UTF8()))
                    val locationInfo = AnalyticsSettings.getLocationInfo()
                    if (locationInfo != null) {
                        val countryCode = locationInfo!!.getCountryCode()
                        // A country code is written only when it is exactly two characters long.
                        if (countryCode != null && countryCode!!.length == 2) {
                            byteBuffer.put(countryCode!!.toByteArray(Helper.Charset_UTF8()))
                        }
                    }
                }

                // position() gives the number of bytes written, and rewind goes back to 0 so that
                // get copies exactly that many. For example, 30 written bytes give a 30-byte array
                // and a 40-character Base64 string.
                val portion = byteBuffer!!.position()
                val byteArray = ByteArray(portion)
                byteBuffer.rewind()
                byteBuffer.get(byteArray, 0, portion)

                // create string from base64 encoded bytearray
                val postParameter = Base64.encodeToString(byteArray, Base64.NO_WRAP)

                var sessionResponse: SessionResponse? = null

                for (serviceUrlString in Consts.AD_SERVICE_URLS) {

                    // URL-encoding is needed because Base64 text may contain +, / and =, which
                    // have special meaning in a URL.
                    val serviceUrl = URL(String.format(Locale.ENGLISH, serviceUrlString, URLEncoder.encode(postParameter, "UTF-8")))

                    Log.v(TAG, serviceUrl.toString())

                    val connection = serviceUrl.openConnection() as HttpsURLConnection

                    try {

                        connection.sslSocketFactory = SSLHelper.getSslSocketFactory()
                        connection.connectTimeout = 10000 // milliseconds
                        connection.readTimeout = 60000 // milliseconds
                        connection.setRequestProperty("Accept-Encoding", "gzip")
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.requestMethod = "POST"
                        connection.doOutput = true

                        val outputStream = connection.outputStream

                        // Closing the output stream finishes the request body before responseCode
                        // sends the request and reads the status.
                        val payload = Helper.getJsonString(sessionTaskParameter.sessions)
                        outputStream.write(payload!!.toByteArray(Helper.Charset_UTF8()))
                        outputStream.close()

                        if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
                            if (serviceUrlString == Consts.AD_SERVICE_URL)
                                throw ServerException("Invalid response code!", connection.responseCode)
                            else
                                continue
                        }

                        val contentEncoding = connection.getHeaderField("Content-Encoding")
                        val inputStream = if (contentEncoding != null && contentEncoding == "gzip") {
                            GZIPInputStream(connection.inputStream)
                        } else {
                            connection.inputStream
                        }

                        val parser = JsonFactory().createParser(inputStream)
                        // nextToken returns null on an empty body, which also fails this check and
                        // raises JsonParseException, handled by the catch below.
                        val token: JsonToken? = parser.nextToken()
                        if (token != JsonToken.START_OBJECT)
                            throw JsonParseException(parser, "Unexpected token: " + token, parser.currentLocation)

                        sessionResponse = SessionResponse()
                        // fromJson receives the parser already past the opening START_OBJECT
                        // token.
                        sessionResponse.fromJson(parser)

                        parser.close()
                        inputStream.close()

                        Log.v(TAG, "SessionResponse: " + Helper.getJsonString(sessionResponse))
                        break // success

                    } catch (e: Exception) {

                        Log.v(TAG, e.localizedMessage ?: "")

                        // The same rule as the status check applies here: only the pattern equal
                        // to Consts.AD_SERVICE_URL propagates errors, including the
                        // ServerException thrown above.
                        if (serviceUrlString == Consts.AD_SERVICE_URL) {
                            throw e
                        }

                    } finally {
                        connection.disconnect()
                    }

                }

                // Stays null when no attempt created a response, for example when every failed
                // attempt was on a fallback pattern.
                return@withContext sessionResponse

            }


        }
    }


}
