/*
 * Fetches a URL over HTTPS on the IO dispatcher and returns the response body as bytes, gunzipping
 * it when the server marks it as gzip. A 200 gives the body, a 304 gives null, and any other
 * status throws ServerException with that code. Errors are logged and rethrown, and the connection
 * is disconnected on every path through the try.
 */
package com.veltania.adnow

import android.util.Log
import com.veltania.adnow.utilities.SSLHelper
import com.veltania.adnow.utilities.ServerException
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DataRequest {
    companion object {
        private val TAG = DataRequest::class.java.simpleName

        suspend fun query(urlString: String): ByteArray? {

            var data: ByteArray? = null

            // The result is assigned to the outer var inside the IO block, and query returns only
            // after that block finishes.
            withContext(Dispatchers.IO) {
                val url = URL(urlString)
                val connection = url.openConnection() as HttpsURLConnection

                try {
                    connection.sslSocketFactory = SSLHelper.sslSocketFactory

                    connection.connectTimeout = 10000
                    connection.readTimeout = 60000
                    connection.setRequestProperty("Accept-Encoding", "gzip")

                    // Reading responseCode sends the request, so the socket factory, timeouts and
                    // gzip header must be set before it.
                    when (connection.responseCode) {
                        200 -> { // Data received
                            val contentEncoding = connection.getHeaderField("Content-Encoding")
                            // Any other encoding, or none, is read as raw bytes.
                            if (contentEncoding != null && contentEncoding == "gzip") {
                                val gzipInputStream = GZIPInputStream(connection.inputStream)
                                val buffer = ByteArrayOutputStream()

                                gzipInputStream.copyTo(buffer)

                                data = buffer.toByteArray()

                                buffer.close()
                            } else {
                                data = connection.inputStream.readBytes()
                            }
                            connection.inputStream.close()
                        }
                        // Null tells the caller the resource has not changed since it was last
                        // fetched.
                        304 -> // Not modified
                            data = null
                        else -> {
                            throw ServerException(
                                "Invalid response code!",
                                connection.responseCode
                            )
                        }
                    }
                } catch (e: Exception) {
                    // An empty string is logged when the exception has no message.
                    Log.v(TAG, e.localizedMessage ?: "")
                    throw e
                } finally {
                    connection.disconnect()
                }
            }
            return data
        }
    }
}
