// Stand-in for Flutter's engine host activity: an Activity that creates a FlutterEngine for its
// Dart side and drops it with itself when asked to.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** The Dart function the engine runs; the stand-in runs no Dart. */
    public String getDartEntrypointFunctionName() {
        return "main";
    }

    public boolean shouldDestroyEngineWithHost() {
        return true;
    }

    @Override
    protected void onDestroy() {
        if (shouldDestroyEngineWithHost()) {
            // Only dropped here; Flutter's host also destroys the engine.
            flutterEngine = null;
        }
        super.onDestroy();
    }
}
