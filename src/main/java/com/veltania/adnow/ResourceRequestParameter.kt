package com.veltania.adnow

import com.veltania.adnow.entities.Ad
import com.veltania.adnow.entities.AdFormat
import java.io.OutputStream

/**
 * The ad (entity), its format (size), language and country code fill the resource URL, and
 * disableBi is appended to it. outputStream receives the downloaded body. ResourceRequest writes
 * to it but leaves closing it to the caller.
 */
internal class ResourceRequestParameter(
        val entity: Ad?,
        val size: AdFormat,
        val lang: String,
        val country: String?,
        val disableBi: String,
        val outputStream: OutputStream)
