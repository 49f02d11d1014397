package com.veltania.adnow

import com.veltania.adnow.entities.Ad
import com.veltania.adnow.entities.AdFormat
import java.io.OutputStream

/**
 * outputStream receives the downloaded body. ResourceRequest writes to it but leaves closing it to
 * the caller.
 */
internal class ResourceRequestParameter(
        val ad: Ad?,
        val format: AdFormat,
        val language: String,
        val countryCode: String?,
        val params: String,
        val outputStream: OutputStream)
