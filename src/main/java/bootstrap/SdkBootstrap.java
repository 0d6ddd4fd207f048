package bootstrap;

import android.content.Context;

import app.notification.UserNotifications;
import app.threat.resources.ThreatPageResources;
import app.vpn.ZVpnInternal;

import com.prinevia.zdd.ZDD;

import sms.filter.SmsUrlScanner;

/**
 * The app's start, run once on the thread that Barbados starts: brings up the device core bridge,
 * then the event handlers of each part.
 */
public final class SdkBootstrap {

    /**
     * Nothing guards a second call; each call builds another ZDD and registers every handler
     * again.
     */
    public static void start(Context context) {
        // The ZDD constructor initialises the security bridge, which registers the core's commands.
        new ZDD(context);
        // The parts come after ZDD, so the core bridge exists before their handlers are set up.
        ZVpnInternal.registerEventHandlers(context);
        ThreatPageResources.registerEventHandlers(context);
        UserNotifications.init(context);
        SmsUrlScanner.registerReceiver(context);
    }
}
