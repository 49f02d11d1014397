/*
 * Downloads an ad resource on the IO dispatcher by trying each URL pattern in
 * Consts.AD_RESOURCE_URLS in order, filling it from a ResourceRequestParameter. The first pattern
 * that answers HTTP 200 has its body copied into the parameter's output stream, gunzipped when the
 * server reports gzip, and the loop stops. A failure on the pattern equal to
 * Consts.AD_RESOURCE_URL is rethrown to the caller, while a failure on any other pattern is logged
 * and the next one is tried. The result is the header map of the last connection whose headers
 * could be read, or null.
 */
package com.veltania.adnow

import android.util.Log
import com.veltania.adnow.entities.Consts
import com.veltania.adnow.utilities.SSLHelper
import com.veltania.adnow.utilities.ServerException
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResourceRequest {

    companion object {

        private val TAG = ResourceRequest::class.java.simpleName

        suspend fun query(resourceRequestParameter: ResourceRequestParameter): Map<String, List<String>>? {

            return withContext(Dispatchers.IO) {

                // Declared outside the loop, so a failed attempt's headers remain the result
                // unless a later attempt replaces them.
                var headerFields: Map<String, List<String>>? = null

                for (resourceUrlString in Consts.AD_RESOURCE_URLS) {

                    // Fills the pattern with the literal 1, the ad id, format, language and
                    // country code, with empty text for a missing id or country. disableBi is
                    // appended after formatting, so it is never used as a format pattern.
                    val requestUrlString = String.format(Locale.US, resourceUrlString, 1, resourceRequestParameter.entity?.id?.toString() ?: "", resourceRequestParameter.size, resourceRequestParameter.lang, resourceRequestParameter.country ?: "") + resourceRequestParameter.disableBi

                    val resourceUrl = URL(requestUrlString)

                    Log.v(TAG, resourceUrl.toString())

                    val connection = resourceUrl.openConnection() as HttpsURLConnection

                    try {

                        // These settings must come before headerFields below, because reading
                        // headers opens the connection, and request properties can no longer be
                        // set after that.
                        connection.sslSocketFactory = SSLHelper.getSslSocketFactory()
                        connection.connectTimeout = 10000 // milliseconds
                        connection.readTimeout = 60000 // milliseconds
                        connection.setRequestProperty("Accept-Encoding", "gzip")

                        try {
                            // Read before the status check, so a non-200 reply still reports its
                            // headers.
                            headerFields = connection.headerFields
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // A ServerException thrown here is caught by the catch below, logged, and
                        // rethrown there by the same URL check. Calling continue still runs the
                        // finally block, so the connection is always disconnected.
                        if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
                            if (resourceUrlString == Consts.AD_RESOURCE_URL)
                                throw ServerException("Invalid response code!", connection.responseCode)
                            else
                                continue // resume next
                        } else {

                            val contentEncoding = connection.getHeaderField("Content-Encoding")

                            // Only an exact "gzip" header value selects decompression, and any
                            // other encoding is read as it arrives.
                            val inputStream = if (contentEncoding != null && contentEncoding == "gzip") {
                                GZIPInputStream(connection.inputStream)
                            } else {
                                connection.inputStream
                            }

                            val bufferSize = 1024 * 64

                            val buffer = ByteArray(bufferSize)

                            val body = ByteArrayOutputStream()

                            // Copies the body in 64 KB chunks until read returns -1. The caller's
                            // stream is written only once the whole body is read, and never closed.
                            do {
                                val readLength = inputStream.read(buffer)
                                if (readLength > 0)
                                    body.write(buffer, 0, readLength)
                            } while (readLength > 0)

                            inputStream.close()

                            resourceRequestParameter.outputStream.write(body.toByteArray())

                            // Leaves the loop so that no later pattern is fetched once one body
                            // has been written.
                            break // success

                        }

                    } catch (e: Exception) {

                        Log.v(TAG, e.localizedMessage ?: "")

                        if (resourceUrlString == Consts.AD_RESOURCE_URL) {
                            throw e
                        }
                    } finally {
                        // Runs on every exit path: success, continue or rethrow.
                        connection.disconnect()
                    }

                }

                return@withContext headerFields
            }
        }
    }


}
