/*
 * Computes the HMAC-SHA256 of the given bytes under the given key, making a fresh Mac on each
 * call, and returns the 32-byte tag.
 */
package com.veltania.core.utilities

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object CoreUtilities {

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun hash(bytes: ByteArray, keyBytes: ByteArray): ByteArray {

        val hmacKey = SecretKeySpec(keyBytes, "HmacSHA256")
        val mac = Mac.getInstance(hmacKey.algorithm)
        mac.init(hmacKey)
        return mac.doFinal(bytes)
    }
}
