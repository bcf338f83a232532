/*
 * Creates the app's notification channel on Android 8.0 and later, and posts notifications built
 * with NotificationCompat. initNotificationChannel fills createNotificationChannel from string
 * resources. sendNotification builds through getNotificationBuilder and then posts with
 * NotificationManager.notify. On those versions, the channel string passed in must name a channel
 * created earlier for the notification to appear.
 */
package com.draronia.baseballking.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat
import com.draronia.baseballking.R

object NotificationUtils {

    /**
     * notify treats a repeated ID as the same notification, so posting with this value again
     * replaces the earlier one rather than adding another.
     */
    val DEFAULT_ID = 0

    fun initNotificationChannel(context: Context) {
        // Channels exist only from API 26, so below that this does nothing. The channel ID
        // resource also serves as the channel description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context,
                    context.getString(R.string.notification_channel_id),
                    context.getString(R.string.app_name),
                    context.getString(R.string.notification_channel_id),
                    NotificationManager.IMPORTANCE_DEFAULT)
        }
    }

    fun createNotificationChannel(
            context: Context,
            id: String,
            title: String,
            desc: String,
            importance: Int) {

        // The check is repeated because this method is public and can be called directly on older
        // versions. Creating a channel with an existing ID updates its name and description
        // instead of adding a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val channel = NotificationChannel(id, title, importance)
            channel.description = desc
            channel.setLightColor(ResourcesCompat.getColor(context.resources, R.color.gray, null))
            // VISIBILITY_PRIVATE keeps the notification's content hidden on a secure lock screen.
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

            // Register the channel with the system
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun sendNotification(
            context: Context,
            id: Int,
            channel: String,
            title: String,
            body: String,
            pendingIntent: PendingIntent?) {
        val builder = getNotificationBuilder(context, channel, title, body, pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id, builder.build())
    }

    fun getNotificationBuilder(
            context: Context,
            channel: String,
            title: String,
            body: String,
            pendingIntent: PendingIntent?): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, channel)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
        // A null PendingIntent leaves no content intent, so tapping opens nothing.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
        }
        return builder
    }

}
