/*
 * Feeds the messaging service a notification-style RemoteMessage and checks the notification that
 * gets posted: its channel, title, body and target activity. It then follows what tapping it
 * starts. Each step builds the next activity from the intent the previous one started, so the
 * chain runs from MainActivity through StartActivity to PinActivity. storeWallet must run before
 * the tap, so that a wallet exists to be unlocked.
 */
package com.gartavio

import android.app.NotificationManager
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.gartavio.service.CloudEarningMessagingService
import com.gartavio.views.MainActivity
import com.gartavio.views.PinActivity
import com.gartavio.views.StartActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudEarningMessagingServiceTest {

    @Test
    fun messageBecomesANotificationThatOpensTheWallet() {
        // RemoteMessage reads a notification payload from gcm.n.* keys in its bundle, and gcm.n.e
        // set to 1 marks the message as carrying a notification.
        val message = RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Payment received")
            putString("gcm.n.body", "500 PHM arrived")
        })
        Robolectric.setupService(CloudEarningMessagingService::class.java).onMessageReceived(message)

        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // single() fails the test if the service posted no notification or more than one.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Default", notification.channelId)
        assertEquals("Payment received", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("500 PHM arrived", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // Tapped with no wallet screen open: the stored wallet is unlocked first.
        storeWallet()
        notification.contentIntent.send()
        // Sending the PendingIntent under Robolectric only records the start, so the started
        // intent is taken from the application shadow and built by hand.
        val tapped = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val home = Robolectric.buildActivity(MainActivity::class.java, tapped).setup().get()
        val start = shadowOf(home).nextStartedActivity
        assertEquals(StartActivity::class.java.name, start.component!!.className)
        val unlock = shadowOf(Robolectric.buildActivity(StartActivity::class.java, start).setup().get()).nextStartedActivity
        assertEquals(PinActivity::class.java.name, unlock.component!!.className)
        // Each hop is checked by class name, and the last hop is also checked for its screen extra
        // of return.
        assertEquals("return", unlock.getStringExtra("screen"))
    }
}
