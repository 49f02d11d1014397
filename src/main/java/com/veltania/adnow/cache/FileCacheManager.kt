/*
 * Keeps a catalog of cached files, each with an expiration date, in a JSON file under the cache
 * directory, and stores the file bytes beside it; it also downloads resource documents into a
 * separate documents directory. The catalog is loaded from disk on first access to Catalog. Each
 * change (addFile, cleanUp, removeFile) locks the loaded map, edits it, and rewrites catalog.json
 * through saveCatalog. Reads and writes pass names through toStorageName so both reach the same
 * file. initializeResourceFileName reuses a recent document or fetches it on the IO dispatcher,
 * then reports to the listener on the main dispatcher.
 */
package com.veltania.adnow.cache

import android.util.Log
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonToken
import com.veltania.adnow.entities.Consts
import com.veltania.adnow.utilities.CompletionObjectListener
import com.veltania.adnow.utilities.Helper
import com.veltania.adnow.utilities.SSLHelper
import com.veltania.adnow.utilities.ServerException
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object FileCacheManager {
    private val TAG = FileCacheManager::class.java.simpleName
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own UTC formatter producing
     * twelve digits (two-digit year through seconds).
     */
    private val DATE_FORMAT = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat {
            val dateFormat = SimpleDateFormat("yyMMddHHmmss", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return dateFormat
        }
    }

    /**
     * These three fields stay null until the matching getter below first runs, and then they keep
     * their value for the life of the process.
     */
    private var documentsDir: File? = null
    private var cacheDir: File? = null
    private var catalog: HashMap<String, FileCacheItem>? = null

    private val CacheDir: File
        get() {
            // mkdir creates only the last directory level, so the directory from
            // Helper.getCacheDir() must already exist.
            if (cacheDir == null) {
                cacheDir = File(Helper.getCacheDir(), "files")
                if (!cacheDir!!.exists()) {
                    cacheDir!!.mkdir()
                }
            }

            return cacheDir!!
        }

    private val DocumentsDir: File
        get() {
            // The sweep runs only on the first access in a process: files whose age by
            // Helper.getElapsedDays is at least one day are deleted, and later accesses skip it.
            if (documentsDir == null) {
                documentsDir = File(Helper.getFilesDir(), "documents")
                if (documentsDir!!.exists()) {
                    val files = documentsDir!!.listFiles()
                    if (files != null) {
                        for (f in files) {
                            if (Helper.getElapsedDays(f.lastModified(), System.currentTimeMillis()) >= 1) {
                                f.delete()
                            }
                        }
                    }
                } else {
                    documentsDir!!.mkdir()
                }
            }

            return documentsDir!!
        }

    private val Catalog: HashMap<String, FileCacheItem>
        get() {
            // This loads once; after an IOException the map keeps whatever entries parsed before
            // the failure and is not reread.
            if (catalog == null) {
                catalog = HashMap()
                val file = File(CacheDir, "catalog.json")
                if (file.exists()) {
                    try {
                        val inputStream = BufferedInputStream(FileInputStream(file))
                        val jp = JsonFactory().createParser(inputStream)

                        var token: JsonToken? = jp.nextToken()
                        // An empty file yields a null token, so it fails here and leaves the
                        // catalog empty.
                        if (!(token === JsonToken.START_ARRAY)) {
                            throw JsonParseException(jp, "Unexpected token: $token", jp.currentLocation)
                        }

                        while (jp.nextToken() !== JsonToken.END_ARRAY) {
                            val fileCacheItem = FileCacheItem.fromJson(jp)
                            // Entries are keyed by name, so a name that appears twice in the file
                            // keeps its last item.
                            catalog!![fileCacheItem.name] = fileCacheItem
                        }

                        jp.close()
                        inputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }
            return catalog!!
        }

    /**
     * Passing null deletes catalog.json and resets the field, so the next Catalog access starts
     * from an empty map. Only the values are written, because each item carries its own name.
     */
    private fun saveCatalog(nameFileCacheItems: HashMap<String, FileCacheItem>?) {
        catalog = nameFileCacheItems
        val file = File(CacheDir, "catalog.json")
        if (nameFileCacheItems != null) {
            val value = Helper.getJsonString(nameFileCacheItems.values)
            try {
                val os = BufferedOutputStream(FileOutputStream(file))
                os.write(value.toByteArray(Helper.Charset_UTF8()))
                os.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } else {
            file.delete()
        }

    }

    fun addFile(fileName: String, expirationDate: Date?) {
        val catalog = Catalog
        // Locking the map instance works because saveCatalog reassigns the field to this same map.
        synchronized(catalog) {
            // An existing entry with the same name is replaced, so its expiration is overwritten.
            catalog[fileName] = FileCacheItem(fileName, expirationDate)
            saveCatalog(catalog)
        }
    }

    fun cleanUp() {
        val catalog = Catalog
        synchronized(catalog) {
            // Expired items are collected first and removed afterwards, so the map is not modified
            // while its values are being iterated.
            val expired = Helper.filter(catalog.values) { isExpired(it) }
            // The catalog is rewritten only when at least one entry was removed.
            if (expired.size > 0) {
                for (fileCacheItem in expired) {
                    if (catalog.remove(fileCacheItem.name) != null) {
                        deleteFile(fileCacheItem.name)
                    }
                }
                saveCatalog(catalog)
            }
        }
    }

    fun containsFile(fileName: String): Boolean {
        val catalog = Catalog
        synchronized(catalog) {
            return catalog.containsKey(fileName)
        }
    }

    private fun isExpired(fileCacheItem: FileCacheItem): Boolean {
        // An item counts as expired only when its expiration is strictly earlier than the current
        // time.
        return fileCacheItem.getExpirationDate().time < System.currentTimeMillis()
    }

    /**
     * This removes only the stored file and leaves any catalog entry in place, so getFile would
     * then return null from its FileNotFoundException path.
     */
    fun deleteFile(fileName: String?) {
        val file = File(CacheDir, toStorageName(fileName))
        if (file.exists()) {
            file.delete()
        }
    }

    // Names without an extension are stored with a ".bin" suffix
    private fun toStorageName(fileName: String?): String {
        // Names with no dot, or with a dot only at index 0, get the suffix: "ad" becomes "ad.bin",
        // ".cfg" becomes ".cfg.bin", "a.png" stays as it is. A null name becomes "null.bin"
        // through string templating.
        return if (fileName == null || fileName.lastIndexOf(".") <= 0)
            "$fileName.bin"
        else fileName
    }

    fun getFile(fileName: String): InputStream? {
        // Only names in the catalog are opened, and the caller must close the returned stream.
        if (containsFile(fileName)) {
            val file = File(CacheDir, toStorageName(fileName))
            try {
                return BufferedInputStream(FileInputStream(file))
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

        }

        return null
    }

    @Throws(FileNotFoundException::class)
    fun getOutputFile(fileName: String?): OutputStream {
        val file = File(CacheDir, toStorageName(fileName))
        return BufferedOutputStream(FileOutputStream(file))
    }

    fun initializeResourceFileName(resourceFileName: String?, fileName: String, listener: CompletionObjectListener<File>?) {
        val file = File(DocumentsDir, fileName)
        val now = System.currentTimeMillis()
        val timeStamp = file.lastModified()
        // lastModified returns 0 for a missing file, so a missing document always goes to the
        // download path.
        if (timeStamp != 0L && Helper.getElapsedDays(timeStamp, now) <= 1) {
            if (Helper.getElapsedHours(timeStamp, now) > 1) {
                // Refreshing lastModified restarts the age that both this check and the
                // DocumentsDir sweep measure.
                file.setLastModified(now)
            }
            listener?.onComplete(file, null)
            return
        }

        var timeStampText = ""
        if (timeStamp > 0) {
            // The stale file's time is sent so the server can answer 304; with no file, relURL is
            // "name/<resource>/" with an empty trailing segment.
            timeStampText = String.format(Locale.getDefault(), "timestamp/%s", DATE_FORMAT.get()?.format(Date(timeStamp)))
        }

        val relURL = String.format(Locale.getDefault(), "name/%s/%s", resourceFileName, timeStampText)

        // Launching on Main means the listener is called on the main thread, while the network
        // work below runs on IO.
        CoroutineScope(Dispatchers.Main).launch {
            var tempEx: Throwable? = null
            try {
                withContext(Dispatchers.IO) {
                    var urls = Consts.AD_RESOURCE_API_URLS
                    for (url in urls) {
                        // Each entry is a format string whose %s receives relURL.
                        val conn = URL(String.format(Locale.getDefault(), url, relURL)).openConnection() as HttpsURLConnection
                        try {
                            conn.sslSocketFactory = SSLHelper.sslSocketFactory
                            conn.connectTimeout = 10000
                            conn.readTimeout = 60000
                            conn.setRequestProperty("Accept-Encoding", "gzip")

                            val responseCode = conn.responseCode
                            // A 304 response falls through to break, leaving the existing file
                            // untouched and reporting success.
                            if (responseCode != 200) {
                                if (responseCode != 304) {
                                    if (url == Consts.AD_RESOURCE_API_URL) {
                                        // This throw is caught just below and rethrown there,
                                        // because the URL is the primary one.
                                        throw ServerException("Invalid response code!", conn.responseCode)
                                    } else {
                                        continue
                                    }
                                }
                            } else {
                                val encoding = conn.getHeaderField("Content-Encoding")
                                if (encoding != null && encoding == "gzip") {
                                    val gzis = GZIPInputStream(conn.inputStream)
                                    writeFile(file, gzis)
                                } else {
                                    val input = conn.inputStream
                                    writeFile(file, input)
                                }

                                conn.inputStream.close()
                            }
                            // The loop stops at the first URL that answers 200 or 304.
                            break
                        } catch (ex: Exception) {
                            Log.v(TAG, ex.localizedMessage ?: "")
                            if (url == Consts.AD_RESOURCE_API_URL) {
                                throw ex
                            }
                        } finally {
                            conn.disconnect()
                        }
                    }
                }
            } catch (e: Throwable) {
                tempEx = e
            }

            // If every URL was skipped without the primary throwing, the listener still receives
            // no error.
            if (tempEx == null) {
                listener?.onComplete(file, null)
            } else {
                listener?.onComplete(file, tempEx as Exception)
            }
        }
    }

    fun removeFile(fileName: String) {
        val catalog = Catalog
        synchronized(catalog) {
            // The stored file is deleted and the catalog saved only when the name was actually in
            // the catalog.
            if (catalog.remove(fileName) != null) {
                deleteFile(fileName)
                saveCatalog(catalog)
            }
        }
    }

    @Throws(IOException::class)
    fun writeFile(file: File?, inputStream: InputStream) {
        val outputStream = BufferedOutputStream(FileOutputStream(file))
        try {
            val data = ByteArray(64 * 1024)
            var count: Int = inputStream.read(data)
            while (count > 0) {
                outputStream.write(data, 0, count)
                count = inputStream.read(data)
            }
            outputStream.close()
        } catch (e: IOException) {
            try {
                outputStream.close()
            } catch (ignored: IOException) {
            }
            file?.delete()
            throw e
        }
    }
}
