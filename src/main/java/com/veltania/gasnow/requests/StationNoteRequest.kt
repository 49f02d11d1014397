/*
 * Posts a gas station note to the GasNow API and checks that the server replies with an "OK"
 * status. The one suspend function runs on the IO dispatcher. It first builds a URL checksum from
 * the time, the device position, the account id and the alias, then a body hash sent in the "Hash"
 * header. Both use the same timestamp and position offsets, computed once. It then tries each
 * configured API URL in turn and stops at the first one that succeeds.
 */
package com.veltania.gasnow.requests

import android.location.Location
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
import com.veltania.core.utilities.CoreUtilities
import com.veltania.gasnow.entities.Consts
import com.veltania.gasnow.entities.GasStationNote

import java.math.RoundingMode
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.GZIPInputStream

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StationNoteRequest {
  companion object {
    private val TAG: String = StationNoteRequest::class.java.simpleName

    suspend fun query(note: GasStationNote, id: UUID, email: String?, location: Location?) = withContext(Dispatchers.IO) {
      val timestamp = Helper.toTimestamp(Date())
      val decimalFormat = DecimalFormat("#.000000", DecimalFormatSymbols(Locale.US))
      decimalFormat.roundingMode = RoundingMode.HALF_EVEN
      // A null location becomes 0, so both coordinates and the accuracy are still sent as numbers.
      val latitude = decimalFormat.format(location?.latitude ?: 0).toDouble()
      val longitude = decimalFormat.format(location?.longitude ?: 0).toDouble()
      // Position as micro-degree offsets from a fixed reference point
      val latitudeInt = (Math.rint((latitude - Consts.LATITUDE_ORIGIN) * 1E6)).toInt()
      // For example, a latitude 0.25 degrees north of LATITUDE_ORIGIN becomes 250000; Math.rint
      // rounds half-way values to the even integer.
      val longitudeInt = (Math.rint((longitude - Consts.LONGITUDE_ORIGIN) * 1E6)).toInt()
      val aliasBytes = AnalyticsSettings.account.alias?.toByteArray(Charsets.UTF_8)
      // Checksum layout in little-endian order: timestamp, a constant byte, platform byte,
      // latitude and longitude offsets, account id bytes, then the alias with a one-byte length
      // prefix.
      val checksumByteBUffer = ByteBuffer.allocate(64)
      checksumByteBUffer.order(ByteOrder.LITTLE_ENDIAN)
      checksumByteBUffer.putLong(timestamp)
      checksumByteBUffer.put(10.toByte())
      checksumByteBUffer.put(DevicePlatform.ANDROID.value.toByte())
      checksumByteBUffer.putInt(latitudeInt)
      checksumByteBUffer.putInt(longitudeInt)
      checksumByteBUffer.put(Helper.toByteArray(AnalyticsManager.accountId))
      if (aliasBytes != null) {
        checksumByteBUffer.put(aliasBytes.size.toByte())
        checksumByteBUffer.put(aliasBytes)
      } else {
        // A zero length byte marks a missing alias.
        checksumByteBUffer.put(0.toByte())
      }
      // Only the bytes written so far (up to position) are copied, not the whole 64-byte buffer.
      val checksumBytes = ByteArray(checksumByteBUffer.position())
      checksumByteBUffer.rewind()
      checksumByteBUffer.get(checksumBytes, 0, checksumBytes.size)
      val checksum = Base64.encodeToString(checksumBytes, Base64.NO_WRAP)
      // The checksum goes into the URL path, so its Base64 text is URI-encoded.
      val uriVariable = UriEncoder.encode(checksum)
      val jsonObject = note.toJsonObject()
      Helper.putUUID(jsonObject, "id", id)
      // Email is left out of the body when it is null or empty.
      if (!email.isNullOrEmpty()) {
        Helper.putString(jsonObject, "email", email)
      }
      Helper.putDouble(jsonObject, "accuracy", (location?.accuracy ?: 0f).toDouble())
      val body = jsonObject.toString()
      val bodyBytes = body.toByteArray(Charsets.UTF_8)
      // Key material for the body hash sent in the "Hash" header
      val hashByteBuffer = ByteBuffer.allocate(64)
      hashByteBuffer.order(ByteOrder.LITTLE_ENDIAN)
      hashByteBuffer.putLong(timestamp)
      hashByteBuffer.put(AnalyticsManager.accountId.toString().toByteArray(Charsets.UTF_8))
      hashByteBuffer.putInt(latitudeInt)
      hashByteBuffer.putInt(longitudeInt)
      val hashBytes = ByteArray(hashByteBuffer.position())
      hashByteBuffer.rewind()
      hashByteBuffer.get(hashBytes, 0, hashBytes.size)
      // The timestamp, account id text and position offsets are passed through
      // Helper.encryptBytes, and the result keys CoreUtilities.hash over the exact body bytes that
      // are posted.
      val hash = Helper.encryptBytes(hashBytes)
      val hashBase64 = Base64.encodeToString(CoreUtilities.hash(bodyBytes, hash), Base64.NO_WRAP)
      // If a URL other than GAS_NOW_API_URL fails, the error is logged and the next URL is tried.
      // A failure on GAS_NOW_API_URL is thrown to the caller. If every URL fails without throwing,
      // the function simply returns.
      for (apiUrl in Consts.GAS_NOW_API_URLS) {
        val url = URL(String.format(apiUrl, "Note/", uriVariable))
        Log.v(TAG, url.toString())
        val connection = url.openConnection() as HttpsURLConnection
        try {
          connection.sslSocketFactory = SSLHelper.sslSocketFactory
          connection.connectTimeout = 1000 * 10
          connection.readTimeout = 1000 * 60
          connection.setRequestProperty("Accept-Encoding", "gzip")
          connection.setRequestProperty("Content-Type", "application/json")
          connection.setRequestProperty("Hash", hashBase64)
          connection.requestMethod = "POST"
          connection.doOutput = true
          val output = connection.outputStream
          output.write(bodyBytes)
          output.close()
          if (connection.responseCode == HttpsURLConnection.HTTP_OK) {
            val inputStream = let {
              val contentEncoding = connection.getHeaderField("Content-Encoding")
              // The reply is decompressed only when the server says it is gzip-encoded, since the
              // request merely allowed gzip.
              if (contentEncoding != null && contentEncoding == "gzip") {
                GZIPInputStream(connection.inputStream)
              } else {
                connection.inputStream
              }
            }
            val parser = JsonFactory().createParser(inputStream)
            val nextToken = parser.nextToken()
            // The top-level JSON object must contain status "OK"; any other status throws
            // ServerException.
            if (nextToken == JsonToken.START_OBJECT) {
              while (parser.nextToken() != JsonToken.END_OBJECT) {
                val name = parser.currentName
                parser.nextToken()
                when (name) {
                  "status" -> {
                    val status = Helper.getString(parser)
                    if (status != "OK") {
                      throw ServerException("Unexpected status: $status")
                    }
                  }

                  else -> {
                    // Unknown fields, including nested objects and arrays, are skipped so the
                    // parser stays aligned with the next field name.
                    Helper.parseIgnoreRecursive(parser)
                  }
                }
              }
            } else {
              throw JsonParseException(parser, "Unexpected token: $nextToken", parser.currentLocation)
            }
            inputStream.close()
            // Success ends the loop, so later URLs are not contacted.
            break
          } else if (apiUrl == Consts.GAS_NOW_API_URL) {
            throw ServerException("Invalid response code!", connection.responseCode)
          }
        } catch (ex: Exception) {
          Log.v(TAG, ex.localizedMessage ?: "")
          // Exceptions thrown above, including the status and token errors, land here and are
          // rethrown only for GAS_NOW_API_URL.
          if (apiUrl == Consts.GAS_NOW_API_URL) {
            throw ex
          }
        } finally {
          connection.disconnect()
        }
      }
      // This makes Unit the value of the withContext block, so query returns Unit.
      Unit
    }
  }
}
