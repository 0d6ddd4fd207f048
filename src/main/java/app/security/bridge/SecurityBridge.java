package app.security.bridge;

import android.content.Context;

/**
 * Registers the command handlers that the device core calls through ZDD.
 */
public class SecurityBridge
{
    public static void init(Context context)
    {
        // Each handler registers its own commands with ZDD; a handler not created here is never
        // reachable.
        new DeviceInfoHandler(context).registerHandlers();
        new MtdHandler(context).registerHandlers();
    }
}
