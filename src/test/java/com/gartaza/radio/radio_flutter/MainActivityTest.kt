/*
 * Pins MainActivity's channel behaviour. Each test builds a real activity on the stub engine,
 * sends calls through its messenger as the Dart side would, and checks the replies, the events
 * gathered by listen(), the music volume and the private recorder field. Method replies only
 * acknowledge a call, while permission and record state arrive as events, so tests that check
 * state call listen() first. BrokenRecorder replaces the MediaRecorder shadow in one test to force
 * failures.
 */
package com.gartaza.radio.radio_flutter

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.RECORD_AUDIO
import android.app.NotificationManager
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.media.MediaRecorder
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** A recorder that can't be prepared without its folder, and that captures nothing before stop(). */
@Implements(MediaRecorder::class)
class BrokenRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun prepare() { if (File(outputPath).parentFile!!.exists()) super.prepare() else throw IOException("no folder") }

    /**
     * Throwing here takes the test down the path where stop fails after a successful start, where
     * it still expects the recorder released and the music restored.
     */
    @Implementation
    override fun stop() { throw RuntimeException("no data") }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity, engine and
     * recorder state.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    private val audio = activity.getSystemService(AudioManager::class.java)!!
    private val path = "${activity.externalCacheDir!!.absolutePath}/audio.3gp"
    private val events = mutableListOf<Any?>()

    private fun listen() {
        messenger.onEvent = { _, event -> events += event }
        eventChannels.forEach { messenger.call("listen", it) }
    }

    /**
     * Expects every collected event to be a record-state JSON string, so a permission Boolean
     * would fail the cast; trimming drops the space left by an empty message, giving "recording".
     */
    private fun recordEvents() =
        events.map { JSONObject(it as String).run { "${getString("record-status")} ${getString("message")}".trim() } }

    /**
     * Reads MainActivity's private recorder field by reflection; null means no recorder is held.
     */
    private fun recorder() =
        MainActivity::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(activity) as MediaRecorder?

    @Test
    fun startAnswersOnTheThreeChannelsAndMakesTheNotificationChannel() {
        // The stub answers listen with null, and check-permissions acknowledges with true.
        assertEquals(listOf("null", "null", "true"), eventChannels.map { messenger.call("listen", it) } + messenger.call("check-permissions"))
        val channel = activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("emperor_media_channel")
        assertEquals(listOf("Reproductor de Audio", NotificationManager.IMPORTANCE_LOW, null, false, false),
            listOf(channel.name, channel.importance, channel.sound, channel.shouldVibrate(), channel.canShowBadge()))
    }

    @Test
    fun recordInfoGivesThePathTheSizeInWholeKbAndTheName() {
        assertEquals(0, JSONObject(messenger.call("get-record-info")).getInt("size"))
        // 2047 bytes is under 2 KB, so whole-KB division gives 1, as asserted below.
        File(path).writeBytes(ByteArray(2047))
        val info = JSONObject(messenger.call("get-record-info"))
        assertEquals(listOf(path, 1, "audio.mp3"), listOf(info.getString("path"), info.getInt("size"), info.getString("name")))
    }

    @Test
    fun recordingMutesTheMusicUntilStopRestoresIt() {
        listen()
        audio.setStreamVolume(STREAM_MUSIC, 5, 0)
        // Starting mutes STREAM_MUSIC, so the volume of 5 set above reads 0 while recording.
        assertEquals("true", messenger.call("start-record"))
        val recorder = shadowOf(recorder())
        assertEquals(listOf(0, MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, path, ShadowMediaRecorder.STATE_RECORDING),
            listOf(audio.getStreamVolume(STREAM_MUSIC), recorder.audioSource, recorder.outputFormat, recorder.audioEncoder, recorder.outputPath, recorder.state))
        // A second stop also answers true and sends another "stopped" event, though the recorder
        // is already released.
        assertEquals(listOf("true", "true"), List(2) { messenger.call("stop-record") })
        assertEquals(listOf(5, ShadowMediaRecorder.STATE_RELEASED, null), listOf(audio.getStreamVolume(STREAM_MUSIC), recorder.state, recorder()))
        assertEquals(listOf("recording", "stopped", "stopped"), recordEvents())
    }

    @Test
    @Config(shadows = [BrokenRecorder::class])
    fun recorderFailuresAreSentAsErrorsAndLetTheRecorderAndMusicGo() {
        listen()
        audio.setStreamVolume(STREAM_MUSIC, 5, 0)
        val folder = File(path).parentFile!!.apply { deleteRecursively() }
        // With the folder gone, prepare throws, yet the call still answers true: the failure goes
        // out only as an error event, the volume stays at 5 and no recorder is kept.
        assertEquals("true", messenger.call("start-record"))
        assertEquals(listOf(5, null), listOf(audio.getStreamVolume(STREAM_MUSIC), recorder()))
        folder.mkdirs()
        messenger.call("start-record")
        val recorder = shadowOf(recorder())
        // stop throws in BrokenRecorder, but the answer is still true, and the recorder ends
        // released, the field cleared and the volume back at 5.
        assertEquals("true", messenger.call("stop-record"))
        assertEquals(listOf(5, ShadowMediaRecorder.STATE_RELEASED, null), listOf(audio.getStreamVolume(STREAM_MUSIC), recorder.state, recorder()))
        assertEquals(listOf("error no folder", "recording", "error no data"), recordEvents())
    }

    @Test
    fun permissionStateIsTrueOnlyWithMediaAudioNotificationsAndMicrophone() {
        listen()
        val needed = arrayOf(READ_MEDIA_AUDIO, POST_NOTIFICATIONS, RECORD_AUDIO)
        val app = shadowOf(activity.application)
        // Denying "" leaves all three granted, so the four rounds expect false three times, then
        // true.
        for (missing in needed + "") { // "": none missing
            app.grantPermissions(*needed)
            app.denyPermissions(missing)
            assertEquals("true", messenger.call("check-permissions"))
        }
        assertEquals(listOf(false, false, false, true), events)
    }

    @Test
    fun requestAsksForTheFourPermissionsAndSendsTheStateOnceAnswered() {
        listen()
        assertEquals("true", messenger.call("request-permissions"))
        val request = shadowOf(activity).lastRequestedPermission
        // MainActivity asks for all four permissions at once, with request code 1.
        assertEquals(1, request.requestCode)
        assertEquals(setOf(READ_MEDIA_IMAGES, READ_MEDIA_AUDIO, RECORD_AUDIO, POST_NOTIFICATIONS), request.requestedPermissions.toSet())
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // Zeros in the results array mean granted; the state event arrives only after this answer.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, IntArray(4))
        assertEquals(listOf(true), events)
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        assertEquals("notImplemented", messenger.call("no-such-call"))
    }

    @Test
    fun aCancelledChannelGetsNoMoreEvents() {
        listen()
        eventChannels.forEach { messenger.call("cancel", it) }
        assertEquals(listOf("true", "true"), listOf(messenger.call("check-permissions"), messenger.call("start-record")))
        // The stub sink forwards events even after cancel, so their absence shows that
        // MainActivity stops emitting once cancelled.
        assertEquals(listOf<Any?>(), events)
    }
}
