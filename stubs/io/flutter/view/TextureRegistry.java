// Stand-in for Flutter's TextureRegistry (registry type only).
package io.flutter.view;

/**
 * Flutter's creates textures; this one has no methods.
 */
public interface TextureRegistry {
}
