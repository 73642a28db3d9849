// Stand-in for the Flutter embedding's activity: it creates an engine and hands it to
// configureFlutterEngine, as the real one does; it draws nothing.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /**
     * Empty here; the real FlutterActivity registers the app's generated plugins in this method.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
