// Stand-in for Flutter's MethodCall: a method name and its arguments as plain objects.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /** A map argument's value; one of another type than T throws where the caller reads it. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
