package com.gartaza.radio.radio_flutter

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

    @Test
    fun startAnswersOnTheThreeChannelsAndMakesTheNotificationChannel() {
        assertEquals(listOf("null", "null", "true"), eventChannels.map { messenger.call("listen", it) } + messenger.call("check-permissions"))
        val channel = activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("emperor_media_channel")
        assertEquals(listOf("Reproductor de Audio", NotificationManager.IMPORTANCE_LOW, null, false, false),
            listOf(channel.name, channel.importance, channel.sound, channel.shouldVibrate(), channel.canShowBadge()))
    }
}
