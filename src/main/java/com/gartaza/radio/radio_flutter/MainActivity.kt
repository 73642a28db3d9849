/*
 * Connects Flutter to Android audio recording and runtime permissions. Commands arrive on one
 * method channel, and each is answered at once. Their outcomes are pushed to Dart on two event
 * channels, one for permission state and one for recording status. configureFlutterEngine must run
 * before any command, because it sets audioManager and outputPath. The recorder, savedVolume and
 * both sinks are shared between starting and stopping a recording.
 */
package com.gartaza.radio.radio_flutter

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import org.json.JSONObject

class MainActivity: FlutterActivity(), MethodChannel.MethodCallHandler {
    /**
     * Set while Dart listens on the permission stream and cleared on cancel. While it is null,
     * checkPermissions results are dropped.
     */
    private var permissionSink: EventSink? = null
    /**
     * Set while Dart listens on the record-status stream. While it is null, sendRecordStatus sends
     * nothing.
     */
    private var recordSink: EventSink? = null
    private var messenger: BinaryMessenger? = null
    private var recorder: MediaRecorder? = null
    private lateinit var audioManager: AudioManager
    /**
     * The music stream level from before recording muted it. stopRecording and a failed prepare
     * both put this level back.
     */
    private var savedVolume = 0
    private val channelName = "com.gartaza.core/channel"
    private val permissionEventChannelName = "com.gartaza.core/listener-permission-state"
    private val recordEventChannelName = "com.gartaza.core/listener-record-state"
    /**
     * Stays empty until configureFlutterEngine builds it, so recording and getRecordInfo depend on
     * that call having run first.
     */
    private var outputPath: String = ""
    /**
     * Registers the command handler and both stream handlers on the engine's messenger. It then
     * sets the audio service, the recording path and the notification channel that the other
     * methods depend on.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        messenger = flutterEngine.dartExecutor.binaryMessenger
        Log.e("configureFlutterEngine", "configureFlutterEngine")
        MethodChannel(
            messenger!!,
            channelName
        ).setMethodCallHandler(this)
        EventChannel(
            messenger!!,
            permissionEventChannelName
        ).setStreamHandler(
            object : StreamHandler {
                override fun onListen(arguments: Any?, sink: EventSink?) {
                    permissionSink = sink
                }

                override fun onCancel(arguments: Any?) {
                    permissionSink = null
                }
            }
        )
        EventChannel(
            messenger!!,
            recordEventChannelName
        ).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, sink: EventSink?) {
                    recordSink = sink
                }

                override fun onCancel(arguments: Any?) {
                    recordSink = null
                }
            }
        )
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // The recording file goes in the app's external cache directory, so repeated recordings
        // overwrite the same file.
        outputPath = "${this.externalCacheDir?.absolutePath}/audio.3gp"
        createNotificationChannel()
    }

    /**
     * Each known command replies success(true) straight away. The real outcome arrives later on an
     * event stream: permission state from checkPermissions, or "recording", "stopped" or "error"
     * from sendRecordStatus.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "get-record-info" -> {
                result.success(getRecordInfo().toString())
            }
            "start-record" -> {
                startRecording()
                result.success(true)
            }
            "stop-record" -> {
                stopRecording()
                result.success(true)
            }
            "check-permissions" -> {
                checkPermissions()
                result.success(true)
            }
            "request-permissions" -> {
                requestPermissions()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * After the system permission dialog closes, the current state is re-checked and pushed to
     * Dart whatever the request code was.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        checkPermissions()
    }

    private fun requestPermissions() {
        // From Android 13 the media-specific read permissions and notification permission replace
        // the storage permissions that older versions use.
        val permissionsToRequest: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        } else {
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
            )
        }
        // Request code 1 is not read back, because onRequestPermissionsResult checks again in
        // every case.
        ActivityCompat.requestPermissions(this@MainActivity, permissionsToRequest, 1)
    }

    /**
     * Sends a single boolean that is true only when every permission checked for this Android
     * version is granted. One denial makes it false.
     */
    private fun checkPermissions() {
        val permissions = mutableListOf<Int>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO)
            )
            permissions.add(
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            )
        } else {
            permissions.add(
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            )
            permissions.add(
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
        }
        permissions.add(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO))
        var allGranted = true
        if (permissions.isNotEmpty()) {
            for (permission in permissions) {
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false
                    break
                }
            }
        }
        permissionSink?.success(allGranted)
    }

    /**
     * Notification channels exist only from Android 8.0, so nothing is created on older versions.
     * Creating a channel that already exists with the same id does not add a second one.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                "emperor_media_channel",
                "Reproductor de Audio",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Controles de reproducción de audio"
                // Desactivar sonido
                setSound(null, null)
                // Sin vibración
                enableVibration(false)
                setShowBadge(false)
            }
            manager.createNotificationChannel(channel)
        }
    }

    private fun sendRecordStatus(
        status: String,
        message: String = ""
    ) {
        // quote escapes and wraps both values. For example, status "error" with message "x" gives
        // { "record-status" : "error", "message" : "x" }.
        val json = "{ \"record-status\" : ${JSONObject.quote(status)}, \"message\" : ${JSONObject.quote(message)} }"
        recordSink?.success(json)
    }

    /**
     * Integer division rounds down, so a 1500-byte file reports 1. A missing file has length 0 and
     * reports 0.
     */
    private fun getFileSizeKb(file: File): Long = file.length() / 1024

    /**
     * The path and size come from the recording file at call time. onMethodCall sends the object
     * to Dart as a JSON string.
     */
    private fun getRecordInfo(): JSONObject {
        val file = File(outputPath)
        return JSONObject()
            .put("path", outputPath)
            .put("size", getFileSizeKb(file))
            .put("name", "audio.mp3")
    }

    private fun startRecording() {
        // Saved before muting so stopRecording can put the user's level back; a start while a
        // recording runs keeps the level saved by the first.
        if (recorder == null) savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Flag 0 changes the level without showing any volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        // If a recorder is already running, it is released before a new one takes its place.
        recorder?.release()
        // From Android 12 the recorder is built with this context. Older versions use the
        // no-argument constructor.
        recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(this)
        } else {
            MediaRecorder()
        }
        // MediaRecorder needs the source set, then the output format, then the file and encoder,
        // all before prepare. Calling these out of order throws an IllegalStateException.
        recorder!!.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(outputPath)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            try { prepare() }
            catch (e: IOException) {
                sendRecordStatus("error", e.message.toString())
                // Never started: the recorder is let go and the music comes back.
                release()
                recorder = null
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
                return
            }
            start()
        }
        // Sent only after start succeeds. A failed prepare has already returned after sending
        // "error".
        sendRecordStatus("recording")
    }

    private fun stopRecording() {
        // The volume is restored first, so the music comes back even when stopping fails or no
        // recorder exists.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
        try {
            // With no recorder the block is skipped, and "stopped" is still reported.
            recorder?.apply {
                stop()
                release()
            }
            recorder = null
            sendRecordStatus("stopped")
        } catch (e: Exception) {
            // stop() throws when nothing was captured; the recorder is still released.
            recorder?.release()
            recorder = null
            sendRecordStatus("error", e.message.toString())
        }
    }
}
