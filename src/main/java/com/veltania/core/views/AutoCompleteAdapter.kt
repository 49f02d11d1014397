/*
 * Supplies rows to an Android auto-complete field by mixing a stored list of recent places with
 * places fetched from a remote autocomplete endpoint. Android runs the Filter's performFiltering
 * on a worker thread. For inputs of two or more characters it calls fetchSuggestions, which builds
 * a Base64 URL suffix and a Hash header, POSTs the quoted text to each base URL in turn, and
 * parses the JSON array reply through parsePlaces and parsePlace. publishResults stores the chosen
 * list in filteredPlaces, and getCount, getItem and getView all read that list. Stored places live
 * in places and are written back through CoreSettings whenever add or remove changes them.
 */
package com.veltania.core.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.AnalyticsManager
import com.veltania.adnow.entities.DevicePlatform
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.SSLHelper
import com.veltania.adnow.utilities.ServerException
import com.veltania.adnow.utilities.UriEncoder
import com.veltania.core.CoreSettings
import com.veltania.core.R
import com.veltania.core.entities.ApplicationType
import com.veltania.core.entities.AutoCompletePlace
import com.veltania.core.entities.CoreConsts
import com.veltania.core.utilities.CoreHelper
import com.veltania.core.utilities.CoreUtilities
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection

/**
 * Visible rows come only from filteredPlaces. getItem, getCount, add and remove are all
 * overridden, so the ArrayAdapter's own item list stays unused.
 */
class AutoCompleteAdapter(context: Context, private val layoutResourceId: Int, private val applicationType: ApplicationType) :
        ArrayAdapter<AutoCompletePlace>(context, layoutResourceId) {
    /**
     * Null until the first publishResults. While it is null, getCount reports 0 and getItem
     * returns null.
     */
    private var filteredPlaces: List<AutoCompletePlace>? = null
    /**
     * Inputs in this list skip the network. fetchSuggestions returns null for them, so the filter
     * keeps the current rows.
     */
    var excludeTexts: List<String>? = null

    private val places: ArrayList<AutoCompletePlace>

    /**
     * Loaded once at construction. Every stored entry is marked deletable, so getView shows its
     * delete button.
     */
    init {
        places = CoreSettings.places()

        for (place in places) {
            place.canBeDeleted = true
        }
    }

    /**
     * The parser must already sit on START_OBJECT. Keys p, l and i fill text, location and id, and
     * any other key's value goes to Helper.parseIgnoreRecursive. The loop ends with the parser on
     * this object's END_OBJECT.
     */
    @Throws(IOException::class)
    private fun parsePlace(parser: JsonParser): AutoCompletePlace {
        val token = parser.currentToken

        if (token !== JsonToken.START_OBJECT) {
            throw JsonParseException(parser, "Unexpected token: $token", parser.currentLocation)
        }

        val place = AutoCompletePlace()
        while (parser.nextToken() !== JsonToken.END_OBJECT) {
            val currentName = parser.currentName

            parser.nextToken() // move to value, or START_OBJECT/START_ARRAY

            if ("p" == currentName) {
                place.text = Helper.getString(parser)
            } else if ("l" == currentName) {
                place.location = Helper.getLocation(parser)
            } else if ("i" == currentName) {
                place.id = Helper.getString(parser)
            } else {
                Helper.parseIgnoreRecursive(parser) // ignore recursively
            }
        }

        return place
    }

    /**
     * The top level must be an array. Each nextToken in the loop lands on an element's
     * START_OBJECT, which parsePlace consumes. An empty array yields an empty list. Malformed
     * input throws, and fetchSuggestions catches that like any other failed request.
     */
    @Throws(IOException::class)
    private fun parsePlaces(stream: InputStream): List<AutoCompletePlace> {
        val parser = JsonFactory().createParser(stream)

        val token = parser.nextToken()

        if (token !== JsonToken.START_ARRAY) {
            throw JsonParseException(parser, "Unexpected token: $token", parser.currentLocation)
        }

        val list = ArrayList<AutoCompletePlace>()
        while (parser.nextToken() !== JsonToken.END_ARRAY) {
            val place = parsePlace(parser)

            list.add(place)
        }

        parser.close()

        return list
    }

    /**
     * Runs synchronously on the filter thread. It returns null when the text is excluded, when a
     * 304 arrives, or when every URL fails, and the caller then keeps its current rows.
     */
    private fun fetchSuggestions(text: String): List<AutoCompletePlace>? {
        if (excludeTexts != null && excludeTexts!!.contains(text)) {
            return null
        }

        val timestamp = Helper.toTimestamp(Date()) // now

        // Holds an 8-byte little-endian timestamp, three single bytes, the account id bytes and
        // the UTF-8 language. Everything must fit in 32 bytes, or put throws
        // BufferOverflowException.
        var buffer = ByteBuffer.allocate(32)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(timestamp)
        buffer.put(11.toByte())
        buffer.put(DevicePlatform.ANDROID.value.toByte())
        buffer.put(applicationType.value.toByte())
        buffer.put(Helper.toByteArray(AnalyticsManager.accountId))
        buffer.put(Helper.getLanguage().toByteArray(Helper.Charset_UTF8()))

        // Copies only the bytes actually written, so the suffix has no trailing zero padding. With
        // a two-byte language code this comes to 13 bytes plus the account id bytes.
        var position = buffer.position()
        val postFix = ByteArray(position)
        buffer.rewind()
        buffer.get(postFix, 0, position)
        val postFixUrl = Base64.encodeToString(postFix, Base64.NO_WRAP)

        // Backslashes are doubled before quotes are escaped; in the other order the backslashes
        // added for quotes would be doubled again. For example, say "hi" becomes the body "say
        // \"hi\"".
        val escapedText = text.replace("\\", "\\\\").replace("\"", "\\\"")
        Log.v(logTag, escapedText)
        val postField = String.format("\"%s\"", escapedText)

        val postData = postField.toByteArray()

        // A second 64-byte buffer holds the timestamp and the account id as text. Only its written
        // prefix is encrypted and fed into the hash.
        buffer = ByteBuffer.allocate(4 * 16)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(timestamp)
        buffer.put(AnalyticsManager.accountId.toString().toByteArray())

        position = buffer.position()
        val data = ByteArray(position)
        buffer.rewind()
        buffer.get(data, 0, position)

        val encryptedData = Helper.encryptBytes(data)
        // The hash covers postData, which is exactly the bytes later written to the connection.
        // Any change to the body must happen before this line.
        val hash = CoreUtilities.hash(postData, encryptedData)
        val hashString = Base64.encodeToString(hash, Base64.NO_WRAP)
        Log.v(logTag, hashString)

        var suggestions: List<AutoCompletePlace>? = null
        // Base URLs are tried in order. A 200 or 304 reaches the break and ends the loop, while
        // any other status or exception moves on to the next URL. Errors are reported only for
        // CORE_API_URL.
        for (baseUrl in CoreConsts.CORE_API_URLS) {
            // Each base URL is a format string that takes the endpoint name and the URL-encoded
            // suffix.
            val url = URL(String.format(baseUrl, "Autocomplete/", UriEncoder.encode(postFixUrl)))
            Log.v(logTag, url.toString())

            val connection = url.openConnection() as HttpsURLConnection

            try {
                connection.apply {
                    sslSocketFactory = SSLHelper.sslSocketFactory
                    // Both timeouts are in milliseconds: 10 s to connect and 60 s to read.
                    connectTimeout = 10000
                    readTimeout = 60000
                    // Because gzip is requested, the reply is unwrapped below whenever
                    // Content-Encoding says gzip.
                    setRequestProperty("Accept-Encoding", "gzip")
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Hash", hashString)
                    requestMethod = "POST"
                    doOutput = true
                }

                // The body must be written before responseCode is read, because reading the code
                // completes the request.
                var outputStream = connection.outputStream
                outputStream.write(postData)
                outputStream.close()

                when(connection.responseCode) {
                    HttpsURLConnection.HTTP_OK -> {
                        var inputStream: InputStream? = null

                        val encoding = connection.getHeaderField("Content-Encoding")
                        if (encoding != null && encoding == "gzip") { // GZip format?
                            inputStream = GZIPInputStream(connection.inputStream)
                        } else {
                            inputStream = connection.inputStream
                        }

                        suggestions = parsePlaces(inputStream)
                        inputStream.close()
                    }
                    // A 304 leaves suggestions null but still ends the loop, so no other URL is
                    // tried.
                    HttpsURLConnection.HTTP_NOT_MODIFIED -> {
                        // nothing interesting here
                    }
                    else -> {
                        if (baseUrl == CoreConsts.CORE_API_URL) {
                            val exception = ServerException("Invalid response code!", connection.responseCode)
                            reportError(exception)
                        }
                        // continue still runs the finally block, so each connection is
                        // disconnected before the next URL is opened.
                        continue
                    }
                }
            } catch (e: Exception) {
                if (baseUrl == CoreConsts.CORE_API_URL) {
                    reportError(e)
                }
                continue
            } finally {
                connection.disconnect()
            }
            // Reached only after a 200 or a 304.
            break
        }

        return suggestions
    }

    /**
     * Called from the filter's worker thread, so the Toast is posted to the main looper.
     */
    private fun reportError(exception: Exception) {
        Log.v(logTag, exception.localizedMessage ?: "")

        Handler(Looper.getMainLooper()).post { showNetworkError(this) }
    }

    /**
     * The row layout's root must be a ViewGroup whose first child is a TextView and whose second
     * child is an ImageView. Otherwise the casts or the !! checks throw.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        lateinit var view: ViewGroup

        if (convertView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(layoutResourceId, null) as ViewGroup
        } else {
            view = convertView as ViewGroup
        }

        if (filteredPlaces != null && position < filteredPlaces!!.size) {
            val place = filteredPlaces!![position]

            val text = view.getChildAt(0) as TextView?
            text!!.text = place.text

            val imageButton = view.getChildAt(1) as ImageView?

            if (place.canBeDeleted) {
                // The listener captures position. Deleting therefore removes whatever getItem
                // returns at that index at click time.
                imageButton!!.setOnClickListener(View.OnClickListener { v -> onDeleteClick(position, this, v) })
                imageButton.visibility = View.VISIBLE
            } else {
                imageButton!!.visibility = View.GONE
            }
        }

        return view
    }

    /**
     * Moves a place to the front of the stored list. If a place with the same text exists, it is
     * replaced by the new one at index 0. Otherwise the place is inserted, and at size 11 the
     * entry at index 10, the oldest, is dropped. Views are not notified.
     */
    override fun add(place: AutoCompletePlace?) {
        place!!.canBeDeleted = true

        // Matching is by text only, so a place with a different id or location but the same text
        // counts as a duplicate.
        val index = CoreHelper.indexOf(places) { place1 -> hasSameText(place, place1) }
        if (index != -1) {
            places.removeAt(index)
            places.add(0, place)
        } else {
            places.add(0, place)

            if (places.size > 10) {
                places.removeAt(10)
            }
        }

        CoreSettings.setPlaces(places)
    }

    override fun getItem(position: Int): AutoCompletePlace? {
        if (filteredPlaces != null && position < filteredPlaces!!.size) {
            return filteredPlaces!![position]
        }

        return null
    }

    /**
     * Removes the first stored entry with the same text, then saves and notifies. When the last
     * filter showed the stored list, filteredPlaces is that same list object, so the row
     * disappears at once.
     */
    override fun remove(place: AutoCompletePlace?) {
        val index = CoreHelper.indexOf(places) { place1 -> matchesText(place, place1) }
        if (index >= 0) {
            places.removeAt(index)

            CoreSettings.setPlaces(places)

            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return if (filteredPlaces != null) filteredPlaces!!.size else 0
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Two or more characters query the server and fall back to the current rows when it
             * returns null. An empty string or a single space shows the stored places, passed as
             * the same list rather than a copy. Any other single character keeps the current rows.
             */
            protected override fun performFiltering(constraint: CharSequence?): FilterResults {
                val text = if (constraint != null) constraint.toString() else ""

                val results = FilterResults()

                if (text.length >= 2) {
                    val onlineResults = fetchSuggestions(text)
                    results.values = onlineResults ?: filteredPlaces
                    results.count = (onlineResults ?: filteredPlaces)?.size ?: 0
                } else if (text == "" || text == " ") {
                    if (!places.isEmpty()) {
                        results.values = places
                        results.count = places.size
                    } else {
                        results.values = filteredPlaces
                        results.count = if (filteredPlaces != null) filteredPlaces!!.size else 0
                    }
                } else {
                    results.values = filteredPlaces
                    results.count = if (filteredPlaces != null) filteredPlaces!!.size else 0
                }

                return results
            }

            protected override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Null or empty results call notifyDataSetInvalidated; anything else calls
                // notifyDataSetChanged.
                filteredPlaces = results?.values as List<AutoCompletePlace>?

                if (filteredPlaces != null && !filteredPlaces!!.isEmpty()) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }

    companion object {
        private val logTag = AutoCompleteAdapter::class.java.simpleName

        /**
         * The place is looked up again by position when the click happens, not when the row was
         * bound.
         */
        private fun onDeleteClick(position: Int, adapter: AutoCompleteAdapter, view: View) {
            Log.v("AutoComplete", "onDeleteClick: $position")

            adapter.remove(adapter.getItem(position))
        }

        private fun hasSameText(place: AutoCompletePlace, place1: AutoCompletePlace): Boolean {
            return place1.text == place.text

        }

        /**
         * Unlike hasSameText, this accepts nullable arguments but asserts both are non-null.
         */
        private fun matchesText(place: AutoCompletePlace?, place1: AutoCompletePlace?): Boolean {
            return place1!!.text == place!!.text

        }

        /**
         * Uses the adapter's context and must run on the main thread, which is why reportError
         * posts it.
         */
        private fun showNetworkError(adapter: AutoCompleteAdapter) {
            Toast.makeText(adapter.context, CoreHelper.getString(R.string.networkUnavailableDescription), Toast.LENGTH_SHORT).show()
        }
    }
}
