// Stand-in for Flutter's PlatformViewRegistry (registry type only).
package io.flutter.plugin.platform;

/**
 * Flutter's has registerViewFactory; this one has no methods.
 */
public interface PlatformViewRegistry {
}
