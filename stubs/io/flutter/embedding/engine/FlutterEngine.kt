// Stand-in for the Flutter engine: no Dart VM, only the messenger that the channels talk through.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Needs no Context, unlike the real FlutterEngine's constructors.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
