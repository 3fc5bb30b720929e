// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity (no Flutter engine in this
// build); only its type is used.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
