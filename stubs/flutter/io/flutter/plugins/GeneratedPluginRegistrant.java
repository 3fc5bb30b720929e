// Stand-in for the io.flutter.plugins.GeneratedPluginRegistrant that the Flutter tool generates:
// attaches the app's one plugin, ExternalToolsPlugin, to the engine.
package io.flutter.plugins;

import com.torredor.external_tools.ExternalToolsPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine) {
        new ExternalToolsPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(
                flutterEngine.getApplicationContext(), flutterEngine.getDartExecutor().getBinaryMessenger()));
    }
}
