/*
 * Sends a byte array to a URL as an HTTPS POST and reports the outcome to an optional
 * UploadListener. upload tags the calling thread for traffic statistics, configures the
 * connection, copies the headers, streams the body through writePayload and then reads the
 * response before reporting success. Socket, timeout, SSL and connect failures make upload call
 * itself with a higher retry count. Other failures are reported at once, and unexpected ones are
 * also sent to the ErrorLogger. The thread tag is removed in finally on every path.
 */
package com.raltatia

import java.io.BufferedOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException

class HttpUploader(
    private val trafficStatTagger: TrafficStatTagger,
    private val crashReporter: ErrorLogger
) : Uploader {

    /**
     * Nullable, and every callback goes through ?., so with no listener the upload still runs but
     * reports nothing.
     */
    private var listener: UploadListener? = null

    override fun setListener(listener: UploadListener?) {
        this.listener = listener
    }

    override fun upload(urlString: String, data: ByteArray, headers: Map<String, String>, retryCount: Int) {
        val thread = Thread.currentThread()

        try {
            // Tag this thread in traffic stats
            trafficStatTagger.tag(thread)

            val url = URL(urlString)
            // For a URL that is not HTTPS this cast throws ClassCastException, which reaches the
            // else branch and is both reported and logged.
            val urlConnection = url.openConnection() as HttpsURLConnection
            urlConnection.requestMethod = "POST"
            urlConnection.connectTimeout = 60000
            urlConnection.readTimeout = 60000
            urlConnection.doOutput = true
            urlConnection.doInput = true
            urlConnection.useCaches = false

            for (entry in headers.entries) {
                urlConnection.setRequestProperty(entry.key, entry.value)
            }

            val outputStream = BufferedOutputStream(urlConnection.outputStream)
            // use closes the buffered stream, and the connection's output stream under it, even
            // when writing throws.
            outputStream.use { stream -> writePayload(stream, data) }

            // Reading responseCode sends the request and waits for the reply; the status value
            // itself is not used.
            urlConnection.responseCode
            urlConnection.disconnect()
            listener?.onUploadResult(UploadResult.UploadSuccess())
        } catch (e: Exception) {
            when (e) {
                is SocketException,
                is SocketTimeoutException,
                is SSLException,
                is ConnectException -> {
                    // Starting at 0, tries run with counts 0, 1, 2 and 3, and a failure on the
                    // fourth reports UploadError instead.
                    if (retryCount == 3) {
                        listener?.onUploadResult(UploadResult.UploadError)
                        return
                    }
                    upload(urlString, data, headers, retryCount + 1)
                }
                is UnknownHostException,
                is NoRouteToHostException -> listener?.onUploadResult(UploadResult.UploadError)
                is IOException -> listener?.onUploadResult(UploadResult.UploadException(e))
                else -> {
                    listener?.onUploadResult(UploadResult.UploadException(e))
                    crashReporter.logException("Upload failed due to an unhandled error", e)
                }
            }
        } finally {
            trafficStatTagger.untag(thread)
        }
    }

    private fun writePayload(ostream: BufferedOutputStream, data: ByteArray) {
        // A body under 4096 bytes goes out in one write with one progress call; an empty array
        // reports (0, 0).
        if (data.size < 1024 * 4) {
            ostream.write(data, 0, data.size)
            ostream.flush()
            listener?.onUploadProgress(data.size, data.size)
        } else {
            // Chunks of 4096 bytes are written and flushed one by one; for 10000 bytes i is 0,
            // 4096 and 8192, and the last chunk is 1808 bytes.
            for (i in data.indices step 1024 * 4) {
                if (i + 1024 * 4 <= data.size) {
                    ostream.write(data, i, 1024 * 4)
                } else {
                    ostream.write(data, i, data.size - i)
                }
                ostream.flush()
                listener?.onUploadProgress(i + 1024 * 4, data.size)
            }
        }
    }
}
