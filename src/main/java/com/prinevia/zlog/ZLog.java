/*
 * Formats log messages and forwards them to a native logger, reading the active level lazily from
 * native code. Every public method goes through logInternal. It drops everything when the level is
 * NONE (0), appends extra objects as key=value pairs and doubles braces before calling
 * logFromJava. Errors thrown by either native call are caught and ignored.
 */
package com.prinevia.zlog;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ZLog {

    /**
     * -1 means not yet read from native code; getLevel keeps retrying while it stays negative.
     */
    private static int level = -1;

    public static void logDebug(String message, Object... objects) {
        logInternal(Log.DEBUG, message, objects);
    }

    public static void logWarn(String message, Object... objects) {
        logInternal(Log.WARN, message, objects);
    }

    public static void logVerbose(String message, Object... objects) {
        logInternal(Log.VERBOSE, message, objects);
    }

    public static void logInfo(String message, Object... objects) {
        logInternal(Log.INFO, message, objects);
    }

    public static void logError(String message, Object... objects) {
        logInternal(Log.ERROR, message, objects);
    }

    public static void verboseException(String msg, Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        logInternal(Log.VERBOSE, msg, "exception", writer.toString());
        // A level still at -1 after a failed native read is not NONE, so the trace is printed then
        // too.
        if (ZLog.getLevel() != ZLog.NONE) {
            t.printStackTrace();
        }
    }

    public static void infoException(String msg, Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        logInternal(Log.INFO, msg, "exception", writer.toString());
    }

    private static final int NONE = 0;
    private static int getLevel() {
        if (ZLog.level < 0) {
            try {
                // If this throws an Error, level stays -1, which getLevel returns, and logging
                // continues.
                ZLog.level = getZLogLevel();
            } catch (Error e) {
                // ignored
            }
        }
        return ZLog.level;
    }

    private static void logInternal(int priority, String message, Object... objects) {
        if (ZLog.getLevel() == ZLog.NONE)
            return;

        StringBuilder builder = new StringBuilder();

        builder.append(message);

        if (objects.length > 0) {

            builder.append(" - ").append("(");

            int index = 0;

            for (Object object : objects) {

                // Separators alternate: the 2nd, 4th, … objects get "=", the 3rd, 5th, … get ",".
                // Example: ("k","v","k2","v2") gives "msg - (k=v,k2=v2)"; ("x") gives "msg - (x)".
                if (index == 1) {
                    builder.append("=");
                }

                if (index == 2) {
                    builder.append(",");
                }

                index++;
                if (index > 2) {
                    index = 1;
                }

                // A null object is appended as "null"; newlines become a backslash so the entry
                // stays on one line.
                builder.append(object == null ? null : object.toString().replace("\n", "\\"));

            }

            builder.append(")");

        }

        message = builder.toString();

        // first, we replace all '{' with '{{'
        message = message.replaceAll("\\{", "\\{\\{");

        // then we replace all '}' with '}}'
        message = message.replaceAll("\\}", "\\}\\}");

        try {
            logFromJava(priority, "ZJava", message);
        } catch (Error e) {
            // ignored
        }
    }

    static native void logFromJava(int priority, String method, String loggerString);

    static native int getZLogLevel();

}
