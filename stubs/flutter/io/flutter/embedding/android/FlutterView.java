// Stand-in for Flutter's io.flutter.embedding.android.FlutterView: a plain, empty view, since no
// Flutter engine renders here.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {

    public FlutterView(Context context) {
        super(context);
    }
}
