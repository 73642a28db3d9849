/*
 * Drives MainActivity under Robolectric as the Dart side would, and asserts nothing. call() sends
 * one method through the stub messenger and turns whatever reply arrives into text. run() listens
 * on both event channels, then sends each name in the comma-separated calls system property in
 * order, printing each answer, every event and the music volume. A permission request is answered
 * at once by granting all it asked, since no dialog appears.
 */
package com.gartaza.radio.radio_flutter

import android.media.AudioManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val methodChannel = "com.gartaza.core/channel"
val eventChannels = listOf("com.gartaza.core/listener-permission-state", "com.gartaza.core/listener-record-state")

/** Sends [method] on [channel] as the Dart side does and gives back the answer as text. */
fun BinaryMessenger.call(method: String, channel: String = methodChannel): String {
    // Only a reply given before send returns is captured; a later one would change a variable no
    // longer read, and the text would stay "no answer".
    var answer = "no answer"
    send(channel, MethodCall(method, null), object : MethodChannel.Result {
        override fun success(result: Any?) { answer = "$result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorMessage" }
        override fun notImplemented() { answer = "notImplemented" }
    })
    return answer
}

/** The start: plays the Dart side against the real MainActivity, with the calls of -Dcalls in order. */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        val audio = activity.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0) // the user's music level
        val volume = { println("music volume: ${audio.getStreamVolume(AudioManager.STREAM_MUSIC)}") }
        messenger.onEvent = { channel, event -> println("event on $channel: $event") }
        eventChannels.forEach { messenger.call("listen", it) }
        volume()
        // A missing or empty property gives no calls, since splitting "" yields one empty name
        // that the filter drops; -Dcalls=start-record,stop-record gives two calls.
        for (method in System.getProperty("calls", "").split(",").filter { it.isNotEmpty() }) {
            println("$method: ${messenger.call(method)}")
            if (method == "request-permissions") {
                // No dialog under Robolectric: the user allows what was asked, and Android answers.
                val request = shadowOf(activity).lastRequestedPermission
                shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                // A zero-filled results array reports every permission as granted,
                // PERMISSION_GRANTED being 0.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
            }
            // Printed after start-record and stop-record so that the output shows what recording
            // did to the music volume.
            if (method.endsWith("-record")) volume()
        }
    }
}
