/*
 * Asks the service for configuration newer than what the caller holds, returning a freshly parsed
 * ConfigurationInfo or null. query packs the current section versions and last message id into a
 * Base64 query parameter and sends a GET to each URL in Consts.GAS_NOW_API_URLS in turn. A 200
 * response is parsed into a new object, and a 304 ends the loop with null. Other codes or
 * exceptions move on to the next URL, unless they came from Consts.GAS_NOW_API_URL, in which case
 * they are thrown.
 */
package com.veltania.gasnow.requests

import android.util.Base64
import android.util.Log
import com.fasterxml.jackson.core.JsonFactory
import com.veltania.adnow.entities.DevicePlatform
import com.veltania.adnow.utilities.SSLHelper
import com.veltania.adnow.utilities.ServerException
import com.veltania.gasnow.ConfigurationInfo
import com.veltania.gasnow.entities.Consts
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConfigurationRequest {
    companion object {

        private val logTag = ConfigurationRequest::class.java.simpleName

        /**
         * Null means either that the server answered 304 or that every URL other than
         * Consts.GAS_NOW_API_URL failed. currentConfiguration is only read here.
         */
        suspend fun query(currentConfiguration: ConfigurationInfo): ConfigurationInfo? {

            var configuration: ConfigurationInfo? = null

            run {

                withContext(Dispatchers.IO) {

                    // The buffer gets two 2-byte shorts and four 4-byte ints, 20 bytes in all,
                    // which fits in the 32 allocated.
                    val byteBuffer = ByteBuffer.allocate(32)
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                    byteBuffer.putShort(14)
                    byteBuffer.putShort(DevicePlatform.ANDROID.value.toShort())
                    // A missing section sends version 0.
                    byteBuffer.putInt(currentConfiguration.applicationInfo?.version ?: 0)
                    byteBuffer.putInt(currentConfiguration.settingsInfo?.version ?: 0)
                    byteBuffer.putInt(currentConfiguration.faqsInfo?.version ?: 0)
                    // Sends the idNumber of the last message in the list, and a null or empty list
                    // sends 0; for example, messages with ids 3 then 7 send 7.
                    byteBuffer.putInt(currentConfiguration.messages?.let { if (it.size > 0) it[it.size - 1].idNumber else 0 } ?: 0)
                    // Copies only the 20 written bytes, with the size taken from position before
                    // rewind resets it.
                    val byteArray = ByteArray(byteBuffer.position())
                    byteBuffer.rewind()
                    byteBuffer.get(byteArray, 0, byteArray.size)
                    val base64Request = Base64.encodeToString(byteArray, Base64.NO_WRAP)

                    for (url in Consts.GAS_NOW_API_URLS) {
                        // URLEncoder escapes the '+', '/' and '=' that Base64 can produce, and
                        // Locale.ENGLISH keeps the formatting the same whatever the device locale
                        // is.
                        val formattedUrl = String.format(Locale.ENGLISH, url, "Configuration/", URLEncoder.encode(base64Request, "UTF-8"))
                        val realUrl = URL(formattedUrl)
                        Log.v(logTag, realUrl.toString())

                        val connection = realUrl.openConnection() as HttpsURLConnection
                        try {
                            connection.sslSocketFactory = SSLHelper.getSslSocketFactory()
                            connection.connectTimeout = 10000
                            connection.readTimeout = 60000
                            connection.setRequestProperty("Accept-Encoding", "gzip")
                            connection.setRequestProperty("Content-Type", "application/json")
                            connection.requestMethod = "GET"

                            // Reading responseCode is what sends the request and waits for the
                            // status.
                            val responseCode = connection.responseCode
                            if (responseCode == 200) {

                                var inputStream = connection.inputStream
                                connection.getHeaderField("Content-Encoding")?.let { contentEncoding ->
                                    if (contentEncoding == "gzip") {
                                        inputStream = GZIPInputStream(inputStream)
                                    }
                                }

                                val jsonParser = JsonFactory().createParser(inputStream)
                                // Moves the parser onto the first token before fromJson reads it.
                                jsonParser.nextToken()
                                configuration = ConfigurationInfo()
                                configuration!!.fromJson(jsonParser)
                                jsonParser.close()

                                inputStream.close()

                            } else if (responseCode != 304) {

                                if (url == Consts.GAS_NOW_API_URL) {
                                    throw ServerException("Invalid response code!", connection.responseCode)
                                }

                                continue
                            }

                            break

                        } catch (e: Exception) {

                            // Failures at other URLs are only logged, and the loop then tries the
                            // next URL.
                            Log.v(logTag, e.localizedMessage ?: "")

                            if (url == Consts.GAS_NOW_API_URL) {
                                throw e
                            }
                        } finally {
                            // Disconnects on every exit from the attempt, including continue and
                            // break.
                            connection.disconnect()
                        }
                    }
                }
            }

            return configuration
        }
    }
}
