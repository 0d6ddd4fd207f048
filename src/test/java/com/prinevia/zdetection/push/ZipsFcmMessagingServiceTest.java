package com.prinevia.zdetection.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.prinevia.zdetection.service.BackgroundDetectionService;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.AppStart;
import support.Core;

/** Push messages and tokens. */
@RunWith(RobolectricTestRunner.class)
public class ZipsFcmMessagingServiceTest {

    private Application app;
    private ZipsFcmMessagingService service;
    private BlockingQueue<String> updates;
    private BlockingQueue<String> integrity;

    @Before
    public void start() throws Exception {
        app = AppStart.start();
        service = Robolectric.buildService(ZipsFcmMessagingService.class).create().get();
        // The queues are registered before any push, so no broadcast is missed.
        updates = Core.receive("com.prinevia.rules.check_updates");
        integrity = Core.receive("com.prinevia.zdefendx.integrity.check");
    }

    private static RemoteMessage push(String priority) {
        Bundle bundle = new Bundle();
        bundle.putString("google.priority", priority);
        bundle.putString("ping_url", "");
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushChecksRulesAndIntegrityTwice() throws Exception {
        BlockingQueue<String> log = Core.receive("com.prinevia.public_log.add");
        service.onMessageReceived(push("normal"));
        shadowOf(Looper.getMainLooper()).idle();
        // A normal push checks for rule updates first, then integrity, then logs, then checks
        // integrity a second time.
        assertNotNull(Core.next(updates));
        assertNotNull(Core.next(integrity));
        assertEquals("Push notification received", new JSONObject(Core.next(log)).getString("msg"));
        assertNotNull(Core.next(integrity));
        // A normal-priority push does not start any service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pushesWithinFifteenSecondsAreThrottledIntoOne() throws Exception {
        service.onMessageReceived(push("normal"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Core.next(updates));

        service.onMessageReceived(push("normal"));
        service.onMessageReceived(push("normal"));
        shadowOf(Looper.getMainLooper()).idle();
        // The second and third pushes inside the window send nothing yet.
        assertNull(updates.poll(500, TimeUnit.MILLISECONDS));
        // Once the 15-second window passes, the held pushes collapse into one update check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNotNull(Core.next(updates));
        assertNull(updates.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void highPriorityPushStartsBackgroundDetection() {
        // No looper idle is needed here, so a high-priority push starts the service directly.
        service.onMessageReceived(push("high"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundDetectionService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void newTokenIsSentUnlessEmpty() throws Exception {
        BlockingQueue<String> tokens = Core.receive("com.prinevia.update_push_token");
        // An empty token sends nothing, so only the second token is sent.
        service.onNewToken("");
        service.onNewToken("token-9");
        JSONObject token = new JSONObject(Core.next(tokens));
        assertEquals("token-9", token.getString("push_token"));
        assertEquals("ANDROID_PUSH_TOKEN", token.getString("push_token_type"));
        assertNull(tokens.poll(500, TimeUnit.MILLISECONDS));
    }
}
