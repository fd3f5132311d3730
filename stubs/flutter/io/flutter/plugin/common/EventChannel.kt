// Stand-in for Flutter's EventChannel: the Dart side's "listen" and "cancel" calls reach the stream
// handler, and what the sink sends reaches the Dart side's listener.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setHandler(name, handler?.let {
        MethodChannel.MethodCallHandler { call, result ->
            when (call.method) {
                "listen" -> it.onListen(call.arguments, object : EventSink {
                    override fun success(event: Any?) = messenger.send(name, event)
                })
                "cancel" -> it.onCancel(call.arguments)
                else -> return@MethodCallHandler result.notImplemented()
            }
            result.success(null)
        }
    })
}
