package app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.Build;

import com.pelmerex.electricity.Barbados;
import com.prinevia.zdd.ZDD;
import com.prinevia.zdeviceevents.ListenerHandle;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zlog.ZLog;

import ddsdk.ShadowZDD;
import ddsdk.ShadowZLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppStart;
import support.Core;

/** The app's start, the device-event bus, the core's device commands, the ZDD session and logging. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startRegistersCommandsAndListenersOnce() throws Exception {
        Application app = AppStart.start();
        // This is the exact set of core command numbers registered at start, so adding or dropping
        // a command must change it.
        assertEquals(new TreeSet<>(Arrays.asList(29, 30, 31, 43, 45, 47, 223, 239, 240, 241, 242)), ShadowZDD.commands());
        assertEquals("false", Core.ask("com.prinevia.zvpn.is_running", "{}"));
        assertTrue(Core.ask("com.prinevia.zlang.get_resources", "{}").contains("colorMode"));

        // After the registry is cleared, a second Barbados provider must not register the commands
        // again.
        ShadowZDD.reset();
        Barbados second = new Barbados();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.prinevia.zips.barbados";
        second.attachInfo(app, info);
        assertFalse(second.onCreate());
        // The pause gives registration done off the calling thread time to show before the check.
        Thread.sleep(200);
        assertTrue(ShadowZDD.commands().isEmpty());
    }

    @Test
    public void busAnswersOnCallerThreadAndDeliversOthersOnPool() throws Exception {
        AtomicReference<Thread> answeredOn = new AtomicReference<>();
        ZDeviceEvents.getInstance().registerListener("test.ask", (event, payload, callback) -> {
            answeredOn.set(Thread.currentThread());
            callback.onResult("echo " + payload);
        });
        // ask runs the listener on the caller's thread and returns what the callback passed on.
        assertEquals("echo {\"a\":1}", Core.ask("test.ask", "{\"a\":1}"));
        assertEquals(Thread.currentThread(), answeredOn.get());

        CountDownLatch delivered = new CountDownLatch(2);
        AtomicReference<Thread> deliveredOn = new AtomicReference<>();
        ListenerHandle handle = ZDeviceEvents.getInstance().registerListener("test.post", (event, payload, callback) -> {
            deliveredOn.set(Thread.currentThread());
            delivered.countDown();
        });
        // submitAsync and submitEmpty both deliver on a pool thread, so the latch waits for two
        // deliveries.
        ZDeviceEvents.getInstance().submitAsync("test.post", "{}");
        ZDeviceEvents.getInstance().submitEmpty("test.post");
        assertTrue(delivered.await(5, TimeUnit.SECONDS));
        assertFalse(Thread.currentThread().equals(deliveredOn.get()));

        ZDeviceEvents.getInstance().unregisterListener(handle);
        // Once the listener is unregistered, asking that event answers null.
        assertNull(Core.ask("test.post", "{}"));
    }

    @Test
    public void busRefusesNullsOnCallerThread() {
        // A null event or a null payload must throw at once on the caller's thread, not later in
        // the pool.
        try {
            ZDeviceEvents.getInstance().submitAsync(null, "{}");
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            ZDeviceEvents.getInstance().submit("test.null", null, result -> { });
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void coreGetsDeviceInfo() throws Exception {
        AppStart.start();
        // Command 43 answers the app version, 45 the OS release and 47 the platform name.
        assertEquals("1.0.0", ShadowZDD.dispatch(43, new JSONArray()));
        assertEquals(Build.VERSION.RELEASE, ShadowZDD.dispatch(45, new JSONArray()));
        assertEquals("Android", ShadowZDD.dispatch(47, new JSONArray()));
    }

    @Test
    public void zddLoadsBearerAndShutdownEndsSession() throws Exception {
        AppStart.start();
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the bearer is stored before ZDD is created.
        context.getSharedPreferences("zdd", Context.MODE_PRIVATE).edit().putString("bearer", "token-1").commit();
        // Shutdown must remove the stored bearer.
        new ZDD(context).shutdown();
        assertFalse(context.getSharedPreferences("zdd", Context.MODE_PRIVATE).contains("bearer"));
    }

    @Test
    public void zlogFormatsArgumentsAndHonoursLevel() throws Exception {
        String out = captured(() -> {
            // Pairs print as (a=1,b=2). Braces in the message are doubled, and a newline inside a
            // value or a stack trace becomes a backslash.
            ZLog.logInfo("m", "a", 1, "b", 2);
            ZLog.logDebug("json {x}", "k", "line1\nline2");
            ZLog.infoException("failed", new IllegalStateException("boom"));
        });
        assertTrue(out, out.contains("I/ZJava: m - (a=1,b=2)"));
        assertTrue(out, out.contains("D/ZJava: json {{x}} - (k=line1\\line2)"));
        assertTrue(out, out.contains("I/ZJava: failed - (exception=java.lang.IllegalStateException: boom\\"));
        assertTrue(out, out.contains("at app.start.AppStartTest"));

        // The shadow level is saved and restored in finally so later tests still log. Level 0 must
        // silence even errors.
        int level = ShadowZLog.level;
        AppStart.set("com.prinevia.zlog.ZLog", "level", -1);
        ShadowZLog.level = 0;
        try {
            assertEquals("", captured(() -> ZLog.logError("silent", "a", 1)));
        } finally {
            ShadowZLog.level = level;
            AppStart.set("com.prinevia.zlog.ZLog", "level", -1);
        }
    }

    /**
     * System.out is swapped for a buffer during the run and always put back, even when logging
     * throws.
     */
    private static String captured(Runnable logging) {
        PrintStream original = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            logging.run();
        } finally {
            System.setOut(original);
        }
        return bytes.toString();
    }
}
