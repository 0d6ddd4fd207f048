package sms.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import com.prinevia.zdeviceevents.ZDeviceEvents;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppStart;
import support.Core;

/** The SMS scanner's URL scans. */
@RunWith(RobolectricTestRunner.class)
public class SmsUrlScannerTest {

    private Application app;
    /**
     * The enabled-features listener reads this value on each request, so a test can change it
     * between messages.
     */
    private final AtomicReference<String> features = new AtomicReference<>("[\"SMS_FILTER\"]");
    private BlockingQueue<String> scans;

    @Before
    public void start() throws Exception {
        app = AppStart.start();
        ZDeviceEvents.getInstance().registerListener("com.prinevia.enabled_features",
                (event, payload, callback) -> callback.onResult(features.get()));
        scans = Core.receive("com.prinevia.scan_url");
    }

    /** A GSM SMS-DELIVER PDU from an international number, 7-bit text. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No SMSC address, then the SMS-DELIVER first octet.
        out.write(0x00);
        out.write(0x04);
        // The address length counts digits, not bytes; 0x91 marks an international number.
        out.write(from.length());
        out.write(0x91);
        for (int i = 0; i < from.length(); i += 2) {
            // Digits go in swapped pairs, with an odd last digit padded by F. For example,
            // "15551234" becomes 0x51 0x55 0x21 0x43.
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write((high << 4) | (from.charAt(i) - '0'));
        }
        // Protocol id 0 and data coding 0, the GSM 7-bit default, followed by the 7-byte
        // timestamp.
        out.write(0x00);
        out.write(0x00);
        out.write(new byte[]{0x42, 0x10, 0x10, 0, 0, 0, 0}, 0, 7);
        // The user data length counts characters, not bytes.
        out.write(text.length());
        int bits = 0;
        int count = 0;
        for (char c : text.toCharArray()) {
            // Each character adds 7 bits and full bytes are written as they fill, so 8 characters
            // take 7 bytes.
            bits |= (c & 0x7F) << count;
            count += 7;
            while (count >= 8) {
                out.write(bits & 0xFF);
                bits >>>= 8;
                count -= 8;
            }
        }
        // Bits left over from the last character go in a final partial byte.
        if (count > 0) {
            out.write(bits & 0xFF);
        }
        return out.toByteArray();
    }

    private void receive(String text) {
        receive(pdu("15551234", text));
    }

    private void receive(byte[]... pdus) {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", (Object[]) pdus)
                .putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachDistinctUrlIsScannedWithSender() throws Exception {
        // The repeated link is scanned once, a bare domain also counts, and the source is the
        // sender with its plus sign.
        receive("Visit http://bad.example now or see shop.example.com and http://bad.example");
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            JSONObject scan = new JSONObject(Core.next(scans));
            assertEquals("SMS +15551234", scan.getString("source"));
            urls.add(scan.getString("url"));
        }
        assertEquals(Set.of("http://bad.example", "shop.example.com"), urls);
        // There is no third scan for the duplicate.
        assertNull(scans.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void dataPartWithoutTextIsSkippedAndTheTextPartScanned() throws Exception {
        byte[] data = pdu("15551234", "abc");
        // With an 8-digit sender, index 9 is the data coding byte: 1 + 1 + 1 + 1 + 4 bytes of
        // digits + 1 for the protocol id.
        data[9] = (byte) 0x80; // a reserved data coding: the part has no text body
        receive(data, pdu("15551234", "Visit http://bad.example now"));
        assertEquals("http://bad.example", new JSONObject(Core.next(scans)).getString("url"));
    }

    @Test
    public void disabledOrUnreadableFeaturesScanNothing() throws Exception {
        features.set("[\"WEB_FILTER\"]");
        receive("Visit http://bad.example now");
        // A payload that is not a list counts as no features enabled.
        features.set("{}");
        receive("Visit http://bad.example now");
        assertNull(scans.poll(500, TimeUnit.MILLISECONDS));
    }
}
