package com.prinevia.zdd;

import android.content.Context;

import com.prinevia.zdeviceevents.ZDeviceEvents;

import g7.SessionManager;

import v6.EventCallback;

import app.security.bridge.SecurityBridge;

/**
 * Owns a session and a bearer token read from the "zdd" preferences file; the token stays null
 * when nothing was saved under "bearer".
 */
public class ZDD {

    private final Context context;
    private String bearerToken;
    private final SessionManager session;

    public ZDD(Context context) {
        this.session = new SessionManager();
        this.context = context;
        // Runs before the token is loaded, so the bridge is initialised even if reading
        // preferences throws.
        SecurityBridge.init(context);
        loadBearerToken();
    }

    private void loadBearerToken() {
        this.bearerToken = context.getSharedPreferences("zdd", Context.MODE_PRIVATE)
                .getString("bearer", null);
    }

    /**
     * Registers a function to be called when an event occurs, using the default priority of 100.
     *
     * @param event    The event that triggers the function
     * @param function The function to execute when the event occurs
     */
    public static void register(int event, EventCallback function) {
        registerWithPriority(event, function, 100);
    }

    public static void registerWithPriority(int event, EventCallback function, int priority) {
        // Called for its side effect before the native registration; its return value is
        // discarded.
        ZDeviceEvents.getInstance();
        nativeRegisterFunc(event, function, priority, false);
    }

    static native void nativeRegisterFunc(int event, Object function, int priority, boolean register);

    public void shutdown() {
        this.session.shutdown(context);
    }
}
