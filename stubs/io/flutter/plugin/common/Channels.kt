// Stand-in for the Flutter embedding's channels (no engine or Dart VM here): the messenger hands a
// call from the Dart side to the handler of its channel, and each event to the Dart side's onEvent.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    var onEvent: (String, Any?) -> Unit = { _, _ -> }

    /** Sends [call] from the Dart side; a handler that throws answers `error`, as the engine does. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        try {
            handler(call, reply)
        } catch (e: Exception) {
            reply.error("error", e.message, null)
        }
    }
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler::onMethodCall
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    /** The Dart side calls `listen` and `cancel` on the channel. */
    fun setStreamHandler(handler: StreamHandler) {
        // Every call gets success, whatever its method; the real EventChannel replies with an
        // error when onListen or onCancel throws, and with an empty reply to unknown methods.
        messenger.handlers[name] = { call, result ->
            when (call.method) {
                "listen" -> handler.onListen(call.arguments, object : EventSink {
                    // Forwards events even after cancel; the real EventChannel drops events from a
                    // cancelled sink.
                    override fun success(event: Any?) = messenger.onEvent(name, event)
                })
                "cancel" -> handler.onCancel(call.arguments)
            }
            result.success(null)
        }
    }
}
