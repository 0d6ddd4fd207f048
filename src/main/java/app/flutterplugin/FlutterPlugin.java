/*
 * Defines the contract a plugin implements to be attached to and detached from an engine, and the
 * holder it receives on both calls. BindingContext bundles the Android context, engine, messenger,
 * texture registry, platform-view registry and a name-to-string resolver, all in final fields set
 * once by its constructor. The same kind of holder goes to onAttachedToEngine and
 * onDetachedFromEngine, so a plugin can release on detach what it set up on attach. StringResolver
 * lets a plugin look up strings by name without knowing their source.
 */
package app.flutterplugin;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {

    public static class BindingContext {
        private final Context context;
        private final FlutterEngine flutterEngine;
        private final PlatformViewRegistry platformViews;
        private final StringResolver resolver;
        private final BinaryMessenger messenger;
        private final TextureRegistry textureRegistry;

        /**
         * The argument order differs from the field order: the messenger is third and the resolver
         * last, and each value is stored as given, including null.
         */
        public BindingContext(Context context, FlutterEngine flutterEngine, BinaryMessenger flutterMessenger, TextureRegistry textureRegistry, PlatformViewRegistry platformViews, StringResolver stringResolver) {
            this.context = context;
            this.flutterEngine = flutterEngine;
            this.messenger = flutterMessenger;
            this.textureRegistry = textureRegistry;
            this.platformViews = platformViews;
            this.resolver = stringResolver;
        }

        public Context getContext() {
            return this.context;
        }

        public BinaryMessenger getMessenger() {
            return this.messenger;
        }

        public StringResolver getResolver() {
            return this.resolver;
        }

        public PlatformViewRegistry getPlatformViews() {
            return this.platformViews;
        }

        public TextureRegistry getTextureRegistry() {
            return this.textureRegistry;
        }
    }

    public interface StringResolver {
        /**
         * Maps a name to a string; the result for an unknown name is left to the implementation.
         */
        String resolve(String name);
    }

    void onAttachedToEngine(BindingContext bindingContext);

    void onDetachedFromEngine(BindingContext bindingContext);
}
