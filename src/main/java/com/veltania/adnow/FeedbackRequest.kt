/*
 * Sends a Feedback record to the ad service as a JSON POST and checks the reply, all on the IO
 * dispatcher. The feedback is first stamped with the current account and device ids, the optional
 * location and the cached country code from AnalyticsSettings. A binary header holding two fixed
 * short values, the analytics identifier and the app version is Base64-encoded into the request
 * URL. Any failure is logged and rethrown to the caller.
 */
package com.veltania.adnow

import android.location.Location
import android.util.Base64
import android.util.Log
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.entities.Account
import com.veltania.adnow.entities.Consts
import com.veltania.adnow.entities.Device
import com.veltania.adnow.entities.Feedback
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.SSLHelper
import com.veltania.adnow.utilities.ServerException
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FeedbackRequest {
    companion object{
        private val logTag = FeedbackRequest::class.java.simpleName

        suspend fun query( feedback: Feedback, location:Location?) {
            withContext(Dispatchers.IO) {
                // New objects carry only the ids, not the other fields of the stored account and
                // device.
                feedback.account = Account(AnalyticsSettings.getAccount().id)
                feedback.device = Device(AnalyticsSettings.getDevice().id)
                if (location != null) {
                    feedback.latitude = location.latitude
                    feedback.longitude = location.longitude
                }
                // Adds the country code only when AnalyticsSettings has location info.
                AnalyticsSettings.locationInfo?.let {locationInfo->
                    feedback.countryCode = locationInfo.countryCode
                }

                val version = Helper.getVersionAndCode().toByteArray()
                // 20 bytes cover the two shorts (4) plus 16 for the identifier; put throws
                // BufferOverflowException if the identifier's bytes exceed 16. Example: a 6-byte
                // version gives a 26-byte buffer.
                val buffer = ByteBuffer.allocate(20 + version.size)
                buffer.order(ByteOrder.LITTLE_ENDIAN)
                buffer.putShort(0x65.toShort())
                buffer.putShort(0x02.toShort())
                buffer.put(Helper.toByteArray(AnalyticsManager.instance.identifier))
                buffer.put(version)
                // NO_WRAP keeps the Base64 on one line; URL encoding then escapes its +, / and =
                // before the text fills the format slot of AD_SERVICE_URL.
                val data = Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
                val urlString = String.format(Consts.AD_SERVICE_URL, URLEncoder.encode(data, "UTF-8"))
                val url = URL(urlString)

                val parameters = feedback.toJsonObject().toString().toByteArray()
                val connection = url.openConnection() as HttpsURLConnection
                try {
                    connection.setSSLSocketFactory(SSLHelper.sslSocketFactory)
                    connection.connectTimeout = 10000
                    connection.readTimeout = 60000
                    connection.setRequestProperty("Accept-Encoding", "gzip")
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    val out = connection.getOutputStream()
                    out.write(parameters)
                    out.close()
                    // Any status but 200 fails before the body is read, carrying the code in the
                    // ServerException.
                    if (connection.responseCode != 200) {
                        throw ServerException("Invalid response code!", connection.responseCode)
                    }
                    val contentEncoding = connection.getHeaderField("Content-Encoding")
                    // Unzips only when the server reports gzip, matching the Accept-Encoding sent
                    // above.
                    val inputStream = if (contentEncoding != null && contentEncoding == "gzip") {
                        GZIPInputStream(connection.getInputStream())
                    } else {
                        connection.getInputStream()
                    }


                    val jp = JsonFactory().createParser(inputStream)
                    var current = jp.nextToken()
                    if (current !== JsonToken.START_OBJECT) {
                        throw JsonParseException(jp, "Unexpected token: " + current, jp.getCurrentLocation())
                    }
                    // A reply without an "s" field raises no error, so it counts as success.
                    while (jp.nextToken() !== JsonToken.END_OBJECT) {
                        val fieldName = jp.getCurrentName()

                        // move from field name to field value
                        current = jp.nextToken()
                        if ("s" == fieldName) {
                            val statusText = jp.getText()
                            // A non-string value such as a nested object does not read as OK and
                            // fails.
                            if (statusText == null || statusText != "OK") {
                                throw Exception("Invalid status!")
                            }
                        } else {
                            Helper.parseIgnoreRecursive(jp)
                        }
                    }
                    jp.close()
                    inputStream.close()
                } catch (ex: Exception) {
                    // Rethrowing lets the caller's coroutine see the original exception;
                    // disconnect still runs in finally.
                    Log.v(logTag, ex.localizedMessage ?: "")
                    throw ex
                } finally {
                    connection.disconnect()
                }

             }
        }

    }
}
