// Stand-in for Flutter's engine: it runs no Dart code; its executor's messenger links this code to
// the Dart side that the example or a test plays.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
