/*
 * Receives Firebase push messages and turns each into device-check events, throttled so that a
 * burst of pushes collapses into one deferred read. onMessageReceived logs the payload, reads
 * optional ping counts, and posts either a READ_COMMAND or a delayed READ_COMMAND_THROTTLED to a
 * main-looper handler. dispatchMessage then submits update and integrity-check events, arms a
 * 15-second DELAY_TIMER and starts a thread that repeats the integrity check. That pending timer
 * is the shared state deciding whether the next push is immediate or throttled. High-priority
 * pushes on API 26+ also start BackgroundDetectionService in the foreground.
 */
package com.prinevia.zdetection.push;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.prinevia.zdetection.service.BackgroundDetectionService;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zlog.ZLog;

import json.JsonObjectBuilder;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ZipsFcmMessagingService extends FirebaseMessagingService {
    private static class MessageHandler extends Handler {

        /**
         * Held weakly so a delayed message left in the queue does not keep the service alive; once
         * the service is collected, handleMessage drops messages.
         */
        private final WeakReference<ZipsFcmMessagingService> serviceRef;

        MessageHandler(ZipsFcmMessagingService service) {
            super(Looper.getMainLooper());
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ZipsFcmMessagingService service = serviceRef.get();
            if (service != null) {
                service.dispatchMessage(msg);
            }
        }
    }

    /**
     * Message type handled by the handler.
     */
    private enum MessageType {
        /**
         * Ordinals serve as Message.what codes and dispatchMessage maps them back through
         * values(), so reordering these constants changes the codes.
         */
        READ_COMMAND,
        READ_COMMAND_THROTTLED,
        DELAY_TIMER,
    }
    private MessageHandler handler = null;

    private void reportPing(String url, int logCount, int scanCount) {
    }

    private void dispatchMessage(Message msg) {
        // Dispatches incoming message from the handler.
        log("handleMessage(): " + MessageType.values()[msg.what].name());
        if (msg.what == MessageType.READ_COMMAND.ordinal() ||
                msg.what == MessageType.READ_COMMAND_THROTTLED.ordinal()) {
            // Set up a timer.
            handler.removeMessages(MessageType.DELAY_TIMER.ordinal());
            // While this timer is pending, onMessageReceived throttles; removing it first means
            // each read restarts the full 15 seconds.
            handler.sendEmptyMessageDelayed(MessageType.DELAY_TIMER.ordinal(), 15000);

            // Check the device status immediately.
            ZDeviceEvents.getInstance().submitEmpty("com.prinevia.rules.check_updates");
            ZDeviceEvents.getInstance().submitEmpty("com.prinevia.zdefendx.integrity.check");

            ZDeviceEvents.getInstance().submitAsync("com.prinevia.public_log.add",
                    JsonObjectBuilder.of("msg", "Push notification received").toString());

            // Schedule a second integrity check after 5 seconds.
            Thread thread = new Thread(ZipsFcmMessagingService::recheckIntegrity);
            // Runs on its own thread so the 5-second sleep in recheckIntegrity does not block the
            // main looper that runs this handler.
            thread.start();
        } else if (msg.what == MessageType.DELAY_TIMER.ordinal()) {
            log("\tDelay over. Next message received will be immediate.");
        } else  {
            log("\tUnknown message.");
        }
    }

    private static void log(String message, Object... args) {
        // Every message, routine ones included, is written at error level with this prefix.
        ZLog.logError("ZipsFcmMessagingService: " + message, args);
    }

    private static void recheckIntegrity() {
        try {
            // An interrupt during the sleep lands in the catch, and the second check is skipped.
            Thread.sleep(5000);
            ZDeviceEvents.getInstance().submitEmpty("com.prinevia.zdefendx.integrity.check");
        } catch (Exception e) {
            ZLog.infoException("ZipsFcmError", e);
        }
    }

    public ZipsFcmMessagingService() {
    }

    @Override
    public void onDeletedMessages() {
        log("onDeletedMessages()");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Create the handler if needed. This handler is used to dispatch
        // incoming push notifications asynchronously on the main thread.
        if (handler == null) {
            // Created on the first push and then reused, so the throttle timers persist across
            // pushes to this service instance.
            handler = new MessageHandler(this);
        }

        // Format the time when the message was sent.
        Date sentTime = new Date(remoteMessage.getSentTime());
        // Month-day and time in the device's default time zone with US digits, shared by the log
        // line and the payload summary.
        DateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
        ZLog.logInfo("Push received: Sent on " + formatter.format(sentTime));

        // Describe the data payload.
        Map<String, String> data = remoteMessage.getData();
        // Builds a summary such as "[Sent <time>]:[k1=v1,k2=v2]"; idx only decides whether a comma
        // precedes the next pair, and an empty map gives "[]".
        StringBuilder msg = new StringBuilder("[Sent " + formatter.format(sentTime) + "]:");
        msg.append("[");
        int idx = 0;
        for (String key : data.keySet()) {
            if (idx > 0)
                msg.append(",");
            msg.append(key).append("=").append(data.get(key));
            idx++;
        }
        msg.append("]");
        if (data.containsKey("ping_url")) {
            String url = data.get("ping_url");
            int logCount = 0;
            if (data.containsKey("log_count")) {
                try {
                    // A missing or non-numeric count stays 0 after the exception is logged.
                    logCount = Integer.parseInt(data.get("log_count"));
                } catch (Exception e) {
                    log("\tException: " + e);
                }
            }
            int scanCount = 0;
            if (data.containsKey("scan_count")) {
                try {
                    scanCount = Integer.parseInt(data.get("scan_count"));
                } catch (Exception e) {
                    log("\tException: " + e);
                }
            }
            // The counts are only used when ping_url is present and non-empty.
            if (!TextUtils.isEmpty(url)) {
                reportPing(url, logCount, scanCount);
            }
        }

        // Example: a push at 0 s is read at once and arms DELAY_TIMER to fire at 15 s; pushes at 5
        // s and 10 s each cancel the timer and any queued throttled read, then requeue it, leaving
        // one READ_COMMAND_THROTTLED at 25 s whose dispatch re-arms the timer to 40 s.
        if (handler.hasMessages(MessageType.READ_COMMAND_THROTTLED.ordinal()) ||
                handler.hasMessages(MessageType.DELAY_TIMER.ordinal())) {
            log("onMessageReceived:" + msg.toString() + " throttled ... ");
            handler.removeMessages(MessageType.DELAY_TIMER.ordinal());
            handler.removeMessages(MessageType.READ_COMMAND_THROTTLED.ordinal());

            Message msgThrottled = handler.obtainMessage(MessageType.READ_COMMAND_THROTTLED.ordinal(), remoteMessage);
            handler.sendMessageDelayed(msgThrottled, 15000); // ms
        } else {
            // Process immediately.
            log("onMessageReceived:" + msg.toString() + " processing ... ");
            Message msgRead = handler.obtainMessage(MessageType.READ_COMMAND.ordinal(), remoteMessage);
            handler.sendMessage(msgRead);
        }

        // Background detection service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && remoteMessage.getPriority() == RemoteMessage.PRIORITY_HIGH) {
            try {
                Intent intent = new Intent(ZipsFcmMessagingService.this, BackgroundDetectionService.class);
                startForegroundService(intent);
            } catch (Exception e) {
                ZLog.infoException("Unable to start BackgroundDetectionService", e);
            }
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        log("onMessageSent(): " + msgId);
    }

    @Override
    public void onNewToken(String token) {
        log("onNewToken(): " + token);
        // Empty or null tokens are logged but not forwarded.
        if (!TextUtils.isEmpty(token)) {
            ZLog.logInfo("Acquired new FCM token.");

            // Save the new token.
            log("\tSaving token.");
            try {
                JSONObject data = new JSONObject();
                data.put("push_token", token);
                data.put("push_token_type", "ANDROID_PUSH_TOKEN");
                // Sent as {"push_token": token, "push_token_type": "ANDROID_PUSH_TOKEN"}; a JSON
                // failure skips the update and is logged at info level.
                ZDeviceEvents.getInstance().submitAsync(
                        "com.prinevia.update_push_token",
                        data.toString());
            } catch (Exception e) {
                ZLog.logInfo("JSONObject exception: " + e.getMessage());
            }
        }
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        log("onSendError(): " + exception);
    }

}
