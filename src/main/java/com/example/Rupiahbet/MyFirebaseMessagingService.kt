/*
 * Turns each incoming push message into a high-priority chat notification that can appear as a
 * bubble. onMessageReceived takes a title and body, falling back to fixed text, and passes them to
 * sendBubbleNotification. That method builds a PendingIntent to ChatBubbleActivity carrying both
 * strings and wraps them in a messaging style, with bubble metadata added on Android 10 and later.
 * It then makes sure the "rupiah_bet" channel exists and posts the notification.
 */
package com.example.Rupiahbet

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Both values come only from the notification payload, so a message without one, such as a
     * data-only message, still shows the default title and body.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val title = remoteMessage.notification?.title ?: "Rupiahbet"
        val message = remoteMessage.notification?.body ?: "Pesan baru dari sistem"
        sendBubbleNotification(title, message)
    }

    private fun sendBubbleNotification(title: String, message: String) {
        val intent = Intent(this, ChatBubbleActivity::class.java).apply {
            putExtra("title", title)
            putExtra("message", message)
        }

        // The millisecond clock is cut to its low 32 bits, so the id can be negative, and two
        // messages in the same millisecond share an id, so the later one replaces the earlier.
        val notificationId = System.currentTimeMillis().toInt()

        // The id is the request code, so each notification keeps its own PendingIntent and extras.
        // Android 12 and later require an explicit mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        val icon = IconCompat.createWithResource(this, R.drawable.ic_notification)

        // This is null below Android 10, and the guarded call further down never attaches it
        // there.
        val bubbleMetadata = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationCompat.BubbleMetadata.Builder()
                .setDesiredHeight(600) // tinggi bubble pada layar
                .setIcon(icon)
                .setIntent(pendingIntent)
                .setAutoExpandBubble(true) // Buka bubble otomatis saat muncul
                .setSuppressNotification(false) // notifikasi tetap tampil di bar
                .build()
        } else null

        val senderPerson = Person.Builder()
            .setName(title)
            .setImportant(true)
            .build()

        // The title doubles as the sender's name, so the same string labels the conversation, the
        // message and the bubble.
        val messagingStyle = NotificationCompat.MessagingStyle(senderPerson)
            .addMessage(message, System.currentTimeMillis(), senderPerson)

        // The channel id must match the one created below, while priority and defaults set the
        // alert behaviour on versions older than Android 8, which have no channels.
        val notificationBuilder = NotificationCompat.Builder(this, "rupiah_bet")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // Getar, lampu, suara
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // Tampilkan di lockscreen
            .setStyle(messagingStyle)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            notificationBuilder.setBubbleMetadata(bubbleMetadata)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d("BubbleDebug", "Bubble allowed globally: ${notificationManager.areBubblesAllowed()}")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val channel = notificationManager.getNotificationChannel("rupiah_bet")
            Log.d("BubbleDebug", "Bubble allowed on channel: ${channel?.canBubble()}")
        }

        // The channel must exist before notify on Android 8 and later. The debug logs above run
        // first, so on the very first message their channel lookup still returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "rupiah_bet"
            val existing = notificationManager.getNotificationChannel(channelId)
            // The channel is created only when it is missing, so later messages reuse it with
            // whatever settings the user has changed since.
            if (existing == null) {
                val channel = NotificationChannel(
                    channelId,
                    "Notifikasi Rupiahbet",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Untuk notifikasi chat Rupiahbet"
                    enableLights(true)
                    enableVibration(true)
                    setShowBadge(true)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        setAllowBubbles(true)
                    }
                }
                notificationManager.createNotificationChannel(channel)
            }
        }

        notificationManager.notify(notificationId, notificationBuilder.build())
    }
}
