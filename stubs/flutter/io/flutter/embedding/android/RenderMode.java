// Stand-in for Flutter's io.flutter.embedding.android.RenderMode (no Flutter engine in this build).
package io.flutter.embedding.android;

public enum RenderMode {
    surface, texture
}
