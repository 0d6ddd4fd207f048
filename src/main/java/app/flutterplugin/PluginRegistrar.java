/*
 * Declares one hook through which a FlutterPlugin is handed over for registration.
 */
package app.flutterplugin;

public interface PluginRegistrar {
    void register(FlutterPlugin flutterPlugin);
}
