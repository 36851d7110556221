/*
 * Checks under Robolectric how MyFirebaseMessagingService turns incoming messages into
 * notifications. Each test builds a RemoteMessage through receive and hands it to the service. It
 * then reads what the NotificationManager shadow recorded, including each notification's tap
 * intent to ChatBubbleActivity.
 */
package com.example.Rupiahbet

import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
    private val manager = service.getSystemService(NotificationManager::class.java)!!

    /**
     * Arguments are read as key, value pairs, so no arguments give an empty message and an odd
     * count fails on the last key.
     */
    private fun receive(vararg pairs: String) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { pairs.toList().chunked(2).forEach { putString(it[0], it[1]) } }))

    @Test
    fun eachMessageBecomesABubbleOpeningItsOwnChat() {
        receive("gcm.n.e", "1", "gcm.n.title", "Promo", "gcm.n.body", "Bonus 100%")
        // Keeps the two messages a moment apart; both must remain as separate notifications.
        Thread.sleep(2)
        // An empty message must still notify, with the default title and text expected at the end.
        receive()

        val channel = manager.getNotificationChannel("rupiah_bet")
        assertEquals("Notifikasi Rupiahbet", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertTrue(channel.canBubble())
        val shown = shadowOf(manager).allNotifications.map {
            val intent = shadowOf(it.contentIntent).savedIntent
            assertEquals("rupiah_bet", it.channelId)
            // Bubble and tap share one pending intent, so both open the same chat.
            assertSame(it.contentIntent, it.bubbleMetadata!!.intent)
            assertEquals(ChatBubbleActivity::class.java.name, intent.component!!.className)
            val text = listOf(shadowOf(it).contentTitle, shadowOf(it).contentText)
            assertEquals(text, listOf(intent.getStringExtra("title"), intent.getStringExtra("message")))
            text
        }
        // Compared as a set, so the order of posted notifications does not matter.
        assertEquals(setOf(listOf("Promo", "Bonus 100%"), listOf("Rupiahbet", "Pesan baru dari sistem")), shown.toSet())
    }

    @Test
    @Config(sdk = [Build.VERSION_CODES.P])
    fun aMessageIsShownBelowAndroid10() {
        receive()
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun tapOpensTheChat() {
        receive("gcm.n.e", "1", "gcm.n.title", "Promo", "gcm.n.body", "Bonus 100%")
        val tap = shadowOf(shadowOf(manager).allNotifications[0].contentIntent).savedIntent
        val activity = Robolectric.buildActivity(ChatBubbleActivity::class.java, tap).setup().get()
        assertEquals("Promo", activity.title)
        // The activity's content is a bare TextView, so it is the content frame's first child.
        assertEquals("Bonus 100%", (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString())
    }
}
