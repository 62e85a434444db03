/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * MainActivity when tapped. It copies the title and body from the message's notification part. It
 * creates the Default channel on Android 8.0 and later, then posts under a fixed notification ID.
 */
package com.gartavio.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.gartavio.R
import com.gartavio.views.MainActivity

class CloudEarningMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        with(this) {

            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // FLAG_ONE_SHOT lets this PendingIntent fire only once, and request code 0 is the same
            // for every message.
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

            // This is null for messages that carry only data, and then the title and text are left
            // null.
            val noti = remoteMessage.notification
            val builder = NotificationCompat.Builder(this, "Default")
                .setSmallIcon(R.drawable.icon_active)
                .setContentTitle(noti?.title)
                .setContentText(noti?.body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)


            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from API 26, and creating a channel whose ID
            // already exists does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val notificationChannel = NotificationChannel("Default", "Default channel", importance)
                notificationManager.createNotificationChannel(notificationChannel)
            }
            val notification = builder.build()
            // Because the ID is always 0, each new message replaces the previous notification
            // instead of adding another one.
            notificationManager.notify(0, notification)
        }
    }
}
