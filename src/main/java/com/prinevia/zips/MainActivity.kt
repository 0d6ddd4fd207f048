package com.prinevia.zips

import io.flutter.embedding.android.FlutterActivity

/** The launcher activity; the app's screens run in Flutter. */
class MainActivity : FlutterActivity()
