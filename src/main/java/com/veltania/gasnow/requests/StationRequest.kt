/*
 * Fetches fuel stations near a point or along a route from a web service and parses the reply into
 * pushpins. query packs a little-endian binary header (timestamp, coordinate offsets, account id,
 * alias and search-mode fields) into a Base64 URL segment. It sends a JSON body when one exists:
 * the quoted polyline or the favorite ids. It then tries each URL template in turn. The reply,
 * gzipped or not, is read through an XorInputStream keyed from the URL and the rounded
 * coordinates, and parseStations fills the station list and writes route, radius and favorite
 * results back into the same SearchOperation.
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
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.Favorite
import com.veltania.gasnow.entities.SearchOperation
import com.veltania.gasnow.entities.StationPushPin
import com.veltania.gasnow.utilities.toByte
import java.io.IOException
import java.io.InputStream
import java.math.RoundingMode
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StationRequest {

    companion object {
        private val TAG = StationRequest::class.java.simpleName

        /**
         * Reads a top-level JSON array by position: 0 is the station list, 1 holds per-station
         * arrays (distance, time, route, extra distance, extra time), 2 is the search route or
         * covered radius, 3 holds invalid favorite indexes, and any later element is skipped.
         * Element 1 indexes the list from element 0, so element 0 must come first and hold at
         * least as many stations as element 1 has arrays. Returns null when element 0 is absent.
         */
        @Throws(IOException::class, ParseException::class)
        private fun parseStations(inputStream: InputStream, searchOperation: SearchOperation, favorites: List<Favorite>?): List<StationPushPin>? {

            var stations: List<StationPushPin>? = null

            val parser = JsonFactory().createParser(inputStream)

            var token = parser.nextToken()

            if (token == JsonToken.START_ARRAY) {

                var index = 0
                // Each branch must consume its whole element, leaving the parser on the element's
                // last token, so that the next nextToken lands on the following element.
                while (parser.nextToken() != JsonToken.END_ARRAY) {

                    when (index) {
                        0 -> { // stationList
                            stations = Helper.getList(parser, StationPushPin::class.java)
                        }
                        1 -> { // per-station distance, time and itinerary
                            // i follows the station list in order, so the i-th inner array
                            // describes stations[i].
                            var i = 0
                            while (parser.nextToken() !== JsonToken.END_ARRAY) {
                                val station = stations!![i]
                                var j = 0
                                while (parser.nextToken() !== JsonToken.END_ARRAY) {
                                    when (j) {
                                        0 -> station.distance = Helper.getInt(parser)
                                        1 -> station.time = Helper.getInt(parser)
                                        2 -> {
                                            // The route is either an array of polylines, distances
                                            // and durations or a single encoded polyline string.
                                            if (parser.currentToken() === JsonToken.START_ARRAY) {
                                                var k = 0
                                                while (parser.nextToken() !== JsonToken.END_ARRAY) {
                                                    when (k) {
                                                        0 -> station.itineraryEncodedPolylines = Helper.getStringArray(parser)
                                                        1 -> station.itineraryDistances = Helper.getIntegerArray(parser)
                                                        2 -> station.itineraryDurations = Helper.getIntegerArray(parser)
                                                        else -> {
                                                            Helper.parseIgnoreRecursive(parser)
                                                        }
                                                    }
                                                    k++
                                                }
                                            } else {
                                                station.encodedPolyline = Helper.getString(parser)
                                            }
                                        }
                                        3 -> {
                                            var distance = Helper.getInt(parser)
                                            // A reported 0 is stored as 1; for example 0 becomes
                                            // 1, while 250 stays 250. Extra time below gets the
                                            // same treatment.
                                            if (distance == 0) distance = 1
                                            station.extraDistance = distance
                                        }
                                        4 -> {
                                            var time = Helper.getInt(parser)
                                            if (time == 0) time = 1
                                            station.extraTime = time
                                        }
                                        else -> {
                                            Helper.parseIgnoreRecursive(parser)
                                        }
                                    }
                                    j++
                                }
                                i++
                            }
                        }
                        2 -> { // search itinerary or covered radius
                            // Same shape test as the per-station route: an array means an
                            // itinerary result, anything else is read as an int radius in meters.
                            if (parser.currentToken() === JsonToken.START_ARRAY) {
                                var i = 0
                                while (parser.nextToken() !== JsonToken.END_ARRAY) {
                                    when (i) {
                                        0 -> searchOperation.itineraryEncodedPolylines = Helper.getStringArray(parser)
                                        1 -> searchOperation.itineraryDistances = Helper.getIntegerArray(parser)
                                        2 -> searchOperation.itineraryDurations = Helper.getIntegerArray(parser)
                                        else -> {
                                            Helper.parseIgnoreRecursive(parser)
                                        }
                                    }
                                    i++
                                }
                            } else {
                                searchOperation.coveredRadiusInMeters = Helper.getInt(parser)
                            }
                        }
                        3 -> { // invalidFavorites
                            // Attaches the favorites list that was sent, so the returned indexes
                            // can be resolved against it.
                            searchOperation.favorites = favorites
                            searchOperation.invalidFavoriteIndexes = Helper.getIntegerArray(parser)
                        }
                        else -> {
                            Helper.parseIgnoreRecursive(parser)
                        }
                    }
                    index++
                }
            } else {
                // Any first token other than START_ARRAY, including an empty document, aborts
                // parsing.
                throw JsonParseException(parser, "Unexpected token: $token", parser.currentLocation)
            }

            parser.close()

            return stations
        }

        /**
         * Runs on the IO dispatcher. Any failure or non-200 reply on a template other than
         * GAS_NOW_API_URL moves on to the next template, while the same on GAS_NOW_API_URL is
         * rethrown. The first successful parse ends the loop. Returns null if no template
         * succeeds.
         */
        suspend fun query(searchOperation: SearchOperation): List<StationPushPin>? = withContext(Dispatchers.IO) {

            var stations: List<StationPushPin>? = null

            val favorites = ApplicationSettings.favorites
            // Favorite ids become the JSON body of a radius search; with no favorites, null is
            // passed to getJsonString instead of an empty list.
            val favoritesOrigin = if (favorites.isNotEmpty()) favorites.map { it.id } else null

            val timestamp = Helper.toTimestamp(Date())

            val decimalFormat = DecimalFormat("#.000000", DecimalFormatSymbols(Locale.US))
            decimalFormat.roundingMode = RoundingMode.HALF_EVEN

            var latitude = searchOperation.location.latitude
            var longitude = searchOperation.location.longitude

            latitude = decimalFormat.format(latitude).toDouble()
            longitude = decimalFormat.format(longitude).toDouble()

            // Coordinates are sent as micro-degree offsets from a fixed reference point
            var model = (latitude - Consts.LATITUDE_ORIGIN) * 1000000.0
            // rint rounds halves to even: an offset of 1234567.5 becomes 1234568, and 1234566.5
            // becomes 1234566.
            val latitudeInt = Math.rint(model).toInt()

            model = (longitude - Consts.LONGITUDE_ORIGIN) * 1000000.0
            val longitudeInt = Math.rint(model).toInt()

            val account = AnalyticsSettings.getAccount()
            val alias = account.getAlias()

            val aliasBytes = alias?.toByteArray(Charsets.UTF_8)
            val clientIdBytes = Helper.toByteArray(AnalyticsManager.getAccountId())

            // The 64 bytes hold 18 fixed bytes, the client id, one alias-length byte plus the
            // alias, and up to 9 mode-specific bytes. Client id and alias together must therefore
            // fit in 36 bytes, or put throws BufferOverflowException.
            val byteBuffer = ByteBuffer.allocate(64)
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
            byteBuffer.putLong(timestamp)
            byteBuffer.put(17.toByte())
            byteBuffer.put(DevicePlatform.ANDROID.value.toByte())
            byteBuffer.putInt(latitudeInt)
            byteBuffer.putInt(longitudeInt)
            byteBuffer.put(clientIdBytes)

            if (aliasBytes != null) {

                // The alias is length-prefixed with one byte; a missing alias is written as a lone
                // zero length.
                byteBuffer.put(aliasBytes.size.toByte())
                byteBuffer.put(aliasBytes)
            } else {

                byteBuffer.put(0.toByte())
            }

            var servicePath: String
            var requestData: ByteArray?

            if (!Helper.isNullOrEmpty(searchOperation.encodedPolyline)) {

                // A non-empty polyline selects the itinerary service. The header gains the radius
                // as a short and three avoid flags, and the polyline becomes the POST body.
                servicePath = "Itinerary/"

                val applicationSettings = ApplicationSettings

                byteBuffer.putShort(applicationSettings.itineraryRadius.toShort())
                byteBuffer.put(applicationSettings.avoidHighways.toByte())
                byteBuffer.put(applicationSettings.avoidTollRoads.toByte())
                byteBuffer.put(applicationSettings.avoidFerries.toByte())

                // Doubling backslashes keeps the quoted polyline a valid JSON string; for example
                // a\b is sent as "a\\b".
                val encodedPolyline = String.format("\"%s\"", searchOperation.encodedPolyline!!.replace("\\", "\\\\"))

                requestData = encodedPolyline.toByteArray(Charsets.UTF_8)
            } else {

                servicePath = ""

                // In a radius search the radius takes one byte, optionally followed by the user's
                // position as two offsets.
                byteBuffer.put(ApplicationSettings.searchRadius.toByte())

                val location = searchOperation.positionLocation
                if (location != null) {

                    model = (location.latitude - Consts.LATITUDE_ORIGIN) * 1000000.0
                    // roundToInt rounds halves away from zero, unlike the rint calls above, and
                    // this position is not first rounded to six decimals.
                    val positionLatitudeInt = model.roundToInt()

                    model = (location.longitude - Consts.LONGITUDE_ORIGIN) * 1000000.0
                    val positionLongitudeInt = model.roundToInt()

                    byteBuffer.putInt(positionLatitudeInt)
                    byteBuffer.putInt(positionLongitudeInt)
                }

                val jsonFavorites = Helper.getJsonString(favoritesOrigin)

                requestData = jsonFavorites?.toByteArray(Charsets.UTF_8)
            }

            // Only the bytes written so far are copied; rewind resets the position to 0 so get
            // reads from the start.
            val bytesLength = byteBuffer.position()
            val bytes = ByteArray(bytesLength)

            byteBuffer.rewind()
            byteBuffer.get(bytes, 0, bytes.size)

            // NO_WRAP keeps the Base64 on one line. It is URL-encoded next because it can contain
            // + and /.
            val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)

            for (urlTemplate in Consts.GAS_NOW_API_URLS) {

                val servicePathEncoded = UriEncoder.encode(encoded)

                // Each template takes the service path first and the encoded header second.
                val urlString = String.format(urlTemplate, servicePath, servicePathEncoded)

                Log.v(TAG, urlString)

                // The key is the two rounded doubles as 16 little-endian bytes, repeated along the
                // URL; for example URL byte 20 is xored with key byte 4.
                val byteBufferXor = ByteBuffer.allocate(16)
                byteBufferXor.order(ByteOrder.LITTLE_ENDIAN)
                byteBufferXor.putDouble(latitude)
                byteBufferXor.putDouble(longitude)

                val array = byteBufferXor.array()

                // The response key is the URL xored with the coordinates
                val xor = urlString.toByteArray(Charsets.UTF_8)
                for (i in xor.indices) xor[i] = (array[i % array.size].toInt() xor xor[i].toInt()).toByte()

                val url = URL(urlString)

                val httpsUrlConnection = url.openConnection() as HttpsURLConnection

                try {

                    val sslSocketFactory = SSLHelper.sslSocketFactory
                    httpsUrlConnection.sslSocketFactory = sslSocketFactory

                    // Connect waits at most 10 seconds and read at most 60 seconds.
                    httpsUrlConnection.connectTimeout = 10000
                    httpsUrlConnection.readTimeout = 60000

                    httpsUrlConnection.setRequestProperty("Accept-Encoding", "gzip")
                    httpsUrlConnection.setRequestProperty("Content-Type", "application/json")

                    // A body forces POST with output enabled; with no body the request is a GET.
                    if (requestData != null) {

                        httpsUrlConnection.requestMethod = "POST"

                        httpsUrlConnection.doOutput = true

                        val outputStream = httpsUrlConnection.outputStream
                        outputStream.write(requestData)
                        outputStream.close()
                    } else {

                        httpsUrlConnection.requestMethod = "GET"
                    }

                    // A non-200 status counts as failure: it throws for the primary URL and tries
                    // the next template otherwise.
                    if (httpsUrlConnection.responseCode != HttpsURLConnection.HTTP_OK) {

                        if (urlTemplate == Consts.GAS_NOW_API_URL) {
                            throw ServerException("Invalid response code!", httpsUrlConnection.responseCode)
                        } else {
                            continue
                        }
                    }

                    val inputStream = httpsUrlConnection.inputStream

                    val contentEncoding = httpsUrlConnection.getHeaderField("Content-Encoding")

                    // Gzip is undone before the xor, so the key applies to the decompressed bytes.
                    val xorInputStream = if (contentEncoding != null && contentEncoding == "gzip") {

                        val gzipInputStream = GZIPInputStream(inputStream)
                        XorInputStream(gzipInputStream, xor)
                    } else {
                        XorInputStream(inputStream, xor)
                    }

                    // Parsing also mutates searchOperation, which holds whatever the successful
                    // reply wrote.
                    stations = parseStations(xorInputStream, searchOperation, favorites)
                    xorInputStream.close()

                } catch (ex: Exception) {

                    val message: String = ex.localizedMessage ?: ""
                    Log.v(TAG, message)
                    // Parse, I/O and ServerException failures all reach here, so only the primary
                    // template propagates errors to the caller.
                    if (urlTemplate == Consts.GAS_NOW_API_URL) {
                        throw ex
                    } else {
                        continue
                    }
                } finally {

                    // finally also runs on continue, so each attempt's connection is disconnected.
                    httpsUrlConnection.disconnect()
                }

                // Reached only after a successful parse, ending the template loop.
                break
            }

            return@withContext stations
        }
    }
}
