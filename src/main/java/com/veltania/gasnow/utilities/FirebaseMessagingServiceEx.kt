/*
 * Handles push-messaging callbacks: a new registration token is written into
 * ApplicationSettings.notification, and PriceAlert data messages become a custom notification that
 * opens MapActivity. When notifications are enabled and some threshold exceeds 0.001, the token is
 * first sent through NotificationRequest.save on a main-thread coroutine, and settings are
 * replaced only if that succeeds; otherwise they are replaced at once. Alerts map numeric brand
 * and fuel codes to enum entries by offset and are posted under a clock-derived id.
 */
package com.veltania.gasnow.utilities

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.veltania.core.utilities.CoreHelper
import com.veltania.gasnow.ApplicationSettings
import com.veltania.gasnow.R
import com.veltania.gasnow.activities.MapActivity
import com.veltania.gasnow.entities.Brand
import com.veltania.gasnow.entities.FuelType
import com.veltania.gasnow.entities.Notification
import com.veltania.gasnow.requests.NotificationRequest
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FirebaseMessagingServiceEx : FirebaseMessagingService() {

    companion object {
        private val TAG: String = FirebaseMessagingServiceEx::class.java.simpleName
    }

    override fun onNewToken(token: String) {
        val notificationObject = ApplicationSettings.notification
        // An unchanged token causes neither a request nor a settings write.
        if (token != notificationObject.token) {
            // Thresholds of 0.001 or less count as unset, so settings holding only such values
            // take the else branch and are updated locally without a request.
            if (!notificationObject.isDisabled && notificationObject.values.any { it.priceThreshold > 0.001 }) {
                // Notifications are enabled and at least one price threshold is set
                CoroutineScope(Dispatchers.Main).launch {
                    // runCatching turns any exception from the save call into a failed Result. The
                    // request carries only the id and new token with an empty value list.
                    val result = runCatching {
                        NotificationRequest.save(
                            Notification(
                                notificationObject.id,
                                token,
                                emptyList(),
                            )
                        )
                    }
                    // On failure the old token stays stored, so a later onNewToken with this token
                    // still differs from it and the save is tried again.
                    if (result.isSuccess) {
                        ApplicationSettings.notification =
                            Notification(
                                notificationObject.id,
                                token,
                                notificationObject.values,
                                notificationObject.favoritesOnly,
                                notificationObject.isDisabled
                            )
                    }
                }
            } else {
                // Only the token changes; id, values, favoritesOnly and isDisabled are copied
                // over.
                ApplicationSettings.notification =
                    Notification(
                        notificationObject.id,
                        token,
                        notificationObject.values,
                        notificationObject.favoritesOnly,
                        notificationObject.isDisabled
                    )
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        showPriceAlert(data)
    }

    private fun showPriceAlert(data: Map<String, String>) {
        val type = data["type"]
        val brand = data["brand"]
        val name = data["name"]
        val fuelType = data["fuel_type"]
        val fuelPrice = data["fuel_price"]

        // Other message types, or a missing brand, fuel_type or fuel_price, are dropped silently;
        // name and id may be null and are passed on as they are.
        if (type != "PriceAlert" || brand == null || fuelType == null || fuelPrice == null) {
            return
        }

        // Choosing intent
        val intent = Intent(this, MapActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("gas_station_id", data["id"])
        // The request code is the millisecond clock modulo Int.MAX_VALUE, so each alert normally
        // gets its own PendingIntent with its own gas_station_id extra. FLAG_ONE_SHOT lets it fire
        // once.
        val pendingIntent = PendingIntent.getActivity(
            this, (Date().time % Int.MAX_VALUE).toInt(),
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val contentView = RemoteViews(packageName, R.layout.notification_view)
        // The enum index is the code minus NOT_DEFINED.value; a non-numeric or out-of-range code
        // throws here and no notification is shown.
        contentView.setImageViewResource(
            R.id.brand_image,
            CoreHelper.getDrawableIdentifier("button_" + Brand.values()[brand.toInt() - Brand.NOT_DEFINED.value].toResourceName())
        )
        contentView.setTextViewText(R.id.name_text, name)
        contentView.setImageViewResource(
            R.id.fuel_type_image,
            FuelType.values()[fuelType.toInt() - FuelType.NOT_DEFINED.value].toResourceId()
        )
        // Three decimals are shown, so "1.5" becomes "1.500 €"; the decimal separator follows the
        // default locale.
        contentView.setTextViewText(
            R.id.fuel_price_text,
            String.format(
                "%.03f",
                fuelPrice.toDouble(),
            ) + " €"
        )

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.small_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.large_notification))
            .setColor(
                ContextCompat.getColor(this, R.color.notification_color),
            )
            .setCustomContentView(contentView)
            .setSound(defaultSoundUri)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setSubText(getString(R.string.price_alert))
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every alert; creating a channel whose id already exists does not
            // override the user's settings for it.
            val channel = NotificationChannel(
                channelId,
                getString(R.string.price_alert),
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }

        // Notification id derived from the current time in seconds
        val now = Date().time
        // Example: now = 1,234,567,890,123 ms gives 1,234,567,890 seconds, which is below
        // Int.MAX_VALUE and used as is. Two alerts in the same second share an id, so the later
        // one replaces the earlier.
        val notificationID = ((now / 1000L) % Int.MAX_VALUE).toInt()
        notificationManager.notify(notificationID, notificationBuilder.build())
    }
}
