package logging;

import com.prinevia.zdeviceevents.ZDeviceEvents;

import json.JsonObjectBuilder;

/**
 * Status lines for the public log that the core keeps.
 */
public final class StatusLog {

    public enum Level {
        DEBUG
    }

    public static void log(Level level, String message) {
        // Fire and forget, e.g. {"msg":"started","level":"DEBUG"}. A null message leaves out
        // "msg".
        ZDeviceEvents.getInstance().submitAsync("com.prinevia.public_log.add",
                JsonObjectBuilder.of("msg", message).put("level", level.name()).toString());
    }
}
