/*
 * Receives Firebase Cloud Messaging pushes and turns each one whose data map is not empty into a
 * local notification that opens IntroActivity. Messages with an empty data map show nothing. The
 * notification text comes from the "title" and "message" entries of that map.
 */
package com.draronia.baseballking

import android.app.PendingIntent
import android.content.Intent

import com.draronia.baseballking.util.NotificationUtils
import com.draronia.baseballking.view.IntroActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.jetbrains.anko.intentFor

class FirebaseCloudMessageService: FirebaseMessagingService(){
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        if(remoteMessage.data.isNotEmpty()) {
            sendNotification(remoteMessage)
        }
    }

    fun sendNotification(remoteMessage: RemoteMessage) {
        remoteMessage.data.let {
            val title = it["title"]
            val message = it["message"]

            // CLEAR_TASK only takes effect together with NEW_TASK, so tapping the notification
            // discards the app's existing task and starts over at the intro screen.
            val intent = intentFor<IntroActivity>()
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
            NotificationUtils.sendNotification(this, NotificationUtils.DEFAULT_ID, getString(R.string.notification_channel_id), title.toString(), message.toString(), pendingIntent)
        }
    }
}
