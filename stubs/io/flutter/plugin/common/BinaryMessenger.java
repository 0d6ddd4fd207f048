// Stand-in for Flutter's BinaryMessenger: carries method calls between the platform and Dart.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Flutter's version sends encoded ByteBuffers, not calls.
     */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
