// Stand-in for the native core library dd-sdk-lib (its logger): a Robolectric shadow of ZLog's
// native methods that prints each line the app logs at or above the core's level.
package ddsdk;

import android.util.Log;

import com.prinevia.zlog.ZLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZLog.class)
public class ShadowZLog {

    private static final String LEVELS = "??VDIWEA";

    /**
     * The core's log level; 0 (NONE) turns logging off.
     */
    public static int level = Log.VERBOSE;

    @Implementation
    protected static void logFromJava(int priority, String method, String loggerString) {
        if (priority >= level) {
            System.out.println(LEVELS.charAt(priority) + "/" + method + ": " + loggerString);
        }
    }

    @Implementation
    protected static int getZLogLevel() {
        return level;
    }
}
