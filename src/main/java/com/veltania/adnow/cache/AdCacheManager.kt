/*
 * Caches ad media files on disk through FileCacheManager under keys built from the ad id, format
 * ordinal and language code, and fetches missing files through ResourceRequest in coroutines on
 * the main dispatcher. The splash ad is served from cache first when it is still valid, then
 * requested from the server, with the response cached and stored in AnalyticsSettings. Band, big
 * and small ad lists are walked one ad at a time, and each download's callback starts the next ad,
 * so downloads for one list run in sequence. Band and big ads that end up cached are appended to
 * shared lists, while small ads are filtered by file presence each time they are read.
 */
package com.veltania.adnow.cache

import android.util.Log
import com.veltania.adnow.AnalyticsManager
import com.veltania.adnow.AnalyticsSettings
import com.veltania.adnow.ResourceRequest
import com.veltania.adnow.ResourceRequestParameter
import com.veltania.adnow.entities.Ad
import com.veltania.adnow.entities.AdFormat
import com.veltania.adnow.utilities.Helper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AdCacheManager{
    private val logTag = AdCacheManager::class.java.simpleName

    @JvmStatic
    val smallAds: Array<Ad>?
        get() {
            // Recomputed on every read: returns only the stored small ads whose SMALL file is in
            // the cache, or null when settings hold no small ads.
            val ads = AnalyticsSettings.smallAds
            return if (ads != null)
                Helper.filter<Ad>(ads) { ad -> containsAdFile(ad, AdFormat.SMALL) }.toTypedArray()
            else
                null
        }

    @JvmStatic
    val bigAds = ArrayList<Ad>()
    @JvmStatic
    val bandAds = ArrayList<Ad>()
    interface AdCompletionListener {
        /**
         * The completion handler
         *
         * @param ad  the ad
         * @param inputStream the input stream that will provide the ad file
         */
        fun onComplete(ad: Ad?, inputStream: InputStream?)
    }

    interface CompletionListener {
        fun onComplete(exception: Exception?)
    }

    /**
     * @param ad the ad
     * @param format ad size
     * @return an inputStream or null if the file doesn't exist
     */
    @JvmStatic
    fun getAdFile(ad: Ad, format: AdFormat): InputStream? {
        val key = buildFileKey(ad, format)
        return FileCacheManager.getFile(key)
    }


    /**
     * Downloads the ad file into the cache; on failure the partial file is deleted.
     */
    private fun writeAdFile(ad: Ad, format: AdFormat, callback: (error: Exception?) -> Unit) =
        try
        {
            val file = buildFileKey(ad, format)
            // The output file is opened before the coroutine starts, so an IOException here is
            // caught by the outer try and reported synchronously. Failures inside the coroutine
            // are captured by runCatching instead.
            val outputStream = FileCacheManager.getOutputFile(file)
            CoroutineScope(Dispatchers.Main).launch {
                val queryResult = runCatching {
                    val request = ResourceRequestParameter(
                            entity = ad,
                            size = format,
                            lang = ad.languageCode,
                            country = AnalyticsSettings.getLocationInfo()?.countryCode,
                            disableBi = "",
                            outputStream = outputStream)
                    // ResourceRequest leaves the stream open: closing it flushes the file.
                    outputStream.use { ResourceRequest.query(request) }
                }
                if(queryResult.isSuccess){
                    // Small files default to 90 days and all other formats to 7. For example, a
                    // BAND ad with no end date is kept until now plus 7 days. The ad's end date
                    // replaces the default only when Helper.getElapsedMinutes(endDate,
                    // defaultExpiry) is positive.
                    val defaultExpiry = Helper.addDays(Date(), if(format == AdFormat.SMALL) 90 else 7)
                    val keepFileFor = if (ad.endDate != null && Helper.getElapsedMinutes(ad.endDate, defaultExpiry) > 0) ad.endDate else defaultExpiry
                    FileCacheManager.addFile(file, keepFileFor )
                    callback(null)
                }
                val error = queryResult.exceptionOrNull()
                if( error != null)
                {
                    // The failed download's file is deleted before the error reaches the callback,
                    // so containsAdFile reports false and a later pass retries the ad.
                    FileCacheManager.deleteFile(file)
                    callback(error as Exception)
                }
            }
        }
        catch (ex: IOException)
        {
            callback(ex)
        }

    private fun buildFileKey(ad: Ad, adFormat: AdFormat): String {
        // Example: id "ab-cd", format ordinal 2 and language "en" give the key "abcd2en". Because
        // the format ordinal is part of the key, reordering AdFormat changes every key, and files
        // already cached under the old keys are no longer found.
        return String.format(Locale.US, "%s%d%s", ad.id.toString().replace("-", ""), adFormat.ordinal, ad.languageCode)
    }

    /**
     * @param ad the ad
     * @param format ad size
     */
    @JvmStatic
    fun removeAdFile(ad: Ad, format: AdFormat) {
        val key = buildFileKey(ad, format)
        FileCacheManager.removeFile(key)
    }

    /**
     * Add file to ad cache. Invocation
     * of this method will overwrite the file
     * if a file with the same name exists
     *
     * @param ad the ad to be added
     * @param format ad size
     * @param inputStream the contents of the file
     */
    fun addAdFile(ad: Ad, format: AdFormat, inputStream: InputStream) {
        val key = buildFileKey(ad, format)
        val defaultExpiry = Helper.addDays(Date(), if(format == AdFormat.SMALL) 90 else 7)
        val keepFileFor = if (ad.endDate != null && Helper.getElapsedMinutes(ad.endDate, defaultExpiry) > 0) ad.endDate else defaultExpiry
        // The file is registered with its expiry before any bytes are copied. An IOException
        // during the copy is only printed, so the caller gets no signal.
        FileCacheManager.addFile(key, keepFileFor)
        try {
            val outputStream = FileCacheManager.getOutputFile(key)
            val buffer = ByteArray(65536)
            var x: Int
            while (true) {
                x = inputStream.read(buffer)
                // read returns -1 at end of stream. The loop also stops on a zero-length read.
                if (x <= 0)
                    break
                outputStream.write(buffer, 0, x)
            }
            outputStream.close()
        }
        catch (ex: IOException) {
            ex.printStackTrace()
        }

    }

    /**
     * Checks if a file for the given ad exists
     *
     * @param ad the ad to be checked
     * @param format ad size
     * @return true if the ad cache contains a file with the given ad
     */
    fun containsAdFile(ad: Ad, format: AdFormat): Boolean {
        val key: String = buildFileKey(ad, format)
        return FileCacheManager.containsFile(key)
    }

    /**
     * Serves the cached splash ad if there is one, then asks the server for a new one
     * and caches it.
     */
    @JvmStatic
    fun initializeSplashAd(completionListener: AdCompletionListener?) {
        var callbackCalled = false
        // A local var, because when nothing is cached the server reply supplies the ad later in
        // the coroutine.
        var splashAd = AnalyticsSettings.getSplashAd()

        // Cached splash ads are served only if they have no end date or the end date is still in
        // the future.
        if (splashAd != null && (splashAd?.endDate == null || splashAd?.endDate!!.after(Date()))) {
            Log.v(logTag, "Splash: Cache")
            val splashAdFile: InputStream? = getAdFile(splashAd!!, AdFormat.SPLASH)
            // callbackCalled keeps the listener from being called more than once by this method.
            // Once the cached file has been delivered, the server reply only refreshes the cache.
            if (splashAdFile != null && completionListener != null) {
                completionListener.onComplete(splashAd, splashAdFile)
                callbackCalled = true
            }
        }

        var params = ""
        if (splashAd == null) {
            // With no cached splash ad, the analytics identifier is sent as an extra parameter
            // through disableBi.
            params += "&s=${AnalyticsManager.instance.identifier}"
        }

        // The server's file body is collected in memory so it can be both handed to the listener
        // and written to the cache.
        val output = ByteArrayOutputStream()

        CoroutineScope(Dispatchers.Main).launch{
            val request =  runCatching {
                val request = ResourceRequestParameter(
                    entity = splashAd,
                    size = AdFormat.SPLASH,
                    lang = Helper.getLanguage(),
                    country = AnalyticsSettings.getLocationInfo()?.countryCode,
                    disableBi = params,
                    outputStream = output)
                ResourceRequest.query(request)
            }
            if(request.isSuccess){
                val result = request.getOrNull()
                // A non-empty body means the server sent a new splash file.
                if( output.size() > 0)
                {
                    Log.v(logTag, "Splash: Server")
                    if( splashAd == null && result!= null)
                    {
                        // When nothing was cached, the ad metadata is parsed from the first
                        // element of the result's "ad" entry.
                        val splashData: List<Any>? = result!!["ad"]
                        splashAd = Helper.getObject(splashData?.firstOrNull() as String?, Ad::class.java)
                    }
                    val buffer: ByteArray = output.toByteArray()
                    val inputStream: InputStream = ByteArrayInputStream(buffer)
                    if (!callbackCalled && completionListener != null) {
                        completionListener.onComplete(splashAd, inputStream)

                    }
                    if( splashAd != null){
                        try {
                            // Rewinds the ByteArrayInputStream to its start, since the listener
                            // may already have read it, before addAdFile copies it into the cache.
                            inputStream.reset()
                            addAdFile(splashAd!!, AdFormat.SPLASH, inputStream)
                            AnalyticsSettings.setSplashAd(splashAd)
                        }
                        catch (ex: IOException) {
                            ex.printStackTrace()
                        }
                    }
                }
                else
                {
                    // An empty body together with a non-empty "remove" entry clears the stored
                    // splash ad. The local splashAd is still set, so the listener below may still
                    // get the cached file.
                    if( splashAd != null && result!= null &&  result!!["remove"] != null && result[("remove")]!!.isNotEmpty()) {
                        AnalyticsSettings.setSplashAd(null)
                    }
                    if (!callbackCalled && completionListener != null) {
                        completionListener.onComplete(splashAd, if(splashAd != null) getAdFile(splashAd!!, AdFormat.SPLASH) else null )
                    }
                }
            }
            // On a failed request, a listener that has not yet been called receives (null, null).
            if (!callbackCalled && request.exceptionOrNull() != null) {
                completionListener?.onComplete(null, null)
            }
        }
    }

    @JvmOverloads
    fun initializeBandAds(ads: List<Ad>?, index: Int = 0)
    {
        // A null or empty list, or reaching the end, stops the walk.
        if(ads.isNullOrEmpty() || (index >= ads.size))
            return
        val ad = ads[index]
        if (!containsAdFile(ad, AdFormat.BAND))
        {
            // The next index starts only from this callback, after the download finishes. A failed
            // ad is left out of bandAds, but the walk still moves on to the next ad.
            writeAdFile(ad, AdFormat.BAND) { error ->
                if(error == null)
                    bandAds.add(ad)
                initializeBandAds(ads, index+1)
            }
        }else
        {
            bandAds.add(ad)
            // Already cached ads recurse directly on the calling thread, so a long run of cached
            // ads adds one stack frame per ad.
            initializeBandAds(ads, index+1)
        }
    }

    @JvmOverloads
    fun initializeBigAds(ads: List<Ad>?, index: Int = 0)
    {
        if(ads.isNullOrEmpty() || (index >= ads.size))
            return
        val ad = ads[index]
        if (!containsAdFile(ad, AdFormat.BIG))
        {
            // The same sequential walk as for band ads, collecting into bigAds.
            writeAdFile(ad, AdFormat.BIG) { error ->
                if(error == null)
                    bigAds.add(ad)
                initializeBigAds(ads, index+1)
            }
        } else
        {
            bigAds.add(ad)
            initializeBigAds(ads, index+1)
        }
    }

    @JvmOverloads
    fun initializeSmallAds(ads: List<Ad>?, index: Int = 0)
    {
        if(ads.isNullOrEmpty() || (index >= ads.size))
            return
        val ad = ads[index]
        if (!containsAdFile(ad, AdFormat.SMALL))
        {
            // Small ads go into no list, and the error is ignored. The smallAds getter later keeps
            // only the ads whose file exists.
            writeAdFile(ad, AdFormat.SMALL) {
                initializeSmallAds(ads, index+1)
            }
        } else
        {
            initializeSmallAds(ads, index+1)
        }
    }

}
