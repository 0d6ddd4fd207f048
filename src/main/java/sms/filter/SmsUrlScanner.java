/*
 * Listens for incoming SMS broadcasts and, when the reported feature list includes SMS_FILTER,
 * pulls URLs out of each message and submits each one for scanning. The receiver first asks the
 * device events service for enabled features, then pulls URLs from each message body with
 * extractUrls. Each URL is sent asynchronously together with the sender address.
 */
package sms.filter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Patterns;

import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zlog.ZLog;

import json.JsonObjectBuilder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;

public class SmsUrlScanner {
    /**
     * Each call registers a further receiver on the given context.
     */
    public static void registerReceiver(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ZLog.logInfo("SmsPhishingReceiver: Received new sms");
                // The method reference stores the reply into this holder, which is read as soon as
                // submit returns.
                AtomicReference<String> enabledFeatures = new AtomicReference<>("");
                ZDeviceEvents.getInstance().submit("com.prinevia.enabled_features", "{}", enabledFeatures::set);

                boolean isSmsFilterEnabled = false;
                // Any parse failure is logged and leaves the flag false, so the broadcast's
                // messages are not scanned.
                try {
                    JSONArray jsonFeatures = new JSONArray(enabledFeatures.get());
                    for (int i = 0; i < jsonFeatures.length(); i++) {
                        if (jsonFeatures.getString(i).equals("SMS_FILTER")) {
                            isSmsFilterEnabled = true;
                        }
                    }
                } catch (JSONException e) {
                    ZLog.logError("SmsPhishingReceiver: error fetching features", e);
                }
                if (!isSmsFilterEnabled) {
                    ZLog.logInfo("SmsPhishingReceiver: sms filter disabled");
                    return;
                }
                // A received broadcast can carry several message parts, and each part is scanned
                // on its own.
                for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                    String body = sms.getMessageBody();
                    // The message text itself may hold one-time codes, so only its length is logged
                    ZLog.logInfo("SmsPhishingReceiver: Received sms of length " + (body == null ? 0 : body.length()));
                    // A null body is scanned as empty text and yields no URLs. The set means a URL
                    // that repeats within one part is submitted once.
                    Set<String> urls = extractUrls(body == null ? "" : body);
                    for (String url : urls) {
                        ZLog.logInfo("SmsPhishingReceiver: Received url: " + url);
                        ZDeviceEvents.getInstance().submitAsync("com.prinevia.scan_url",
                                JsonObjectBuilder.of("url", url)
                                        .put("source", "SMS " + sms.getDisplayOriginatingAddress())
                                        .toString());
                    }
                }
            }
        }, new IntentFilter(android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }

    // Collects URLs found by Android's web URL pattern plus any space-separated http(s) tokens
    static Set<String> extractUrls(String body) {
        Set<String> urls = new HashSet<>();

        Matcher matcher = Patterns.WEB_URL.matcher(body);
        while (matcher.find()) {
            urls.add(matcher.group().trim());
        }

        // Splitting is on single spaces only, so a token next to a newline or tab stays joined to
        // its neighbour.
        String[] words = body.split(" ");
        for (String word : words) {
            if (word.startsWith("http://") ||
                    word.startsWith("https://")) {
                urls.add(word.trim());
            }
        }

        return urls;
    }
}
