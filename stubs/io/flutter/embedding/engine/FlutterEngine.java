// Stand-in for Flutter's engine: runs no Dart, holds the executor whose messenger carries the
// platform channels.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {

    private final DartExecutor dartExecutor;

    public FlutterEngine(Context context) {
        // Unlike Flutter's, this engine ignores the context.
        dartExecutor = new DartExecutor();
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
