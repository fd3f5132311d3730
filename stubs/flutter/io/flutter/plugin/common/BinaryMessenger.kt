// Stand-in for Flutter's BinaryMessenger: carries plain Kotlin objects, with no codec, between the
// channels of this code and the Dart side (the example or a test).
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartListeners = HashMap<String, (Any?) -> Unit>()
    private val waiting = HashMap<String, MutableList<Any?>>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A message from this code to the Dart side: a MethodCall or a stream event, held until Dart listens. */
    internal fun send(channel: String, message: Any?) {
        dartListeners[channel]?.invoke(message) ?: waiting.getOrPut(channel) { mutableListOf() }.add(message)
    }

    /** Dart side: a method call (or an event channel's listen and cancel); a channel with no handler answers not implemented. */
    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    /** Dart side: receives what this code sends on the channel. */
    fun listenFromDart(channel: String, listener: (Any?) -> Unit) {
        dartListeners[channel] = listener
        waiting.remove(channel)?.forEach(listener)
    }
}
