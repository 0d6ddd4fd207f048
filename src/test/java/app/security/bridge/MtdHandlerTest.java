package app.security.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.samsung.android.knox.EnterpriseDeviceManager;

import ddsdk.ShadowZDD;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppStart;

/** The Knox threat-defence commands the core sends, through the Knox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MtdHandlerTest {

    private Application app;

    @Before
    public void start() throws Exception {
        app = AppStart.start();
    }

    @After
    public void noKnox() {
        EnterpriseDeviceManager.apiLevel = 0;
    }

    private static Object core(int command, Object... args) throws Exception {
        return ShadowZDD.dispatch(command, new JSONArray(args));
    }

    private static String proc(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @Test
    public void packageRulesEnableProcReadsAndScanCommand() throws Exception {
        assertEquals(false, core(241));
        assertEquals(true, core(242, app.getPackageName()));
        assertEquals(true, core(241));
        assertTrue(ShadowZDD.commands().contains(32));

        assertEquals(proc("/proc/version"), core(31, "/proc/version"));
        long pid = ProcessHandle.current().pid();
        assertTrue(((String) core(31, "/proc/" + pid + "/status")).contains("Pid:\t" + pid));
        assertEquals("", core(31, "/etc/hostname"));

        File file = File.createTempFile("scan", ".txt");
        Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        assertEquals("file body", core(32, file.getPath()));
        assertEquals(proc("/proc/version"), core(32, new JSONObject().put("filePath", "/proc/version")));

        String self = ProcessHandle.current().info().command().get();
        JSONArray ids = (JSONArray) core(239, self.substring(self.lastIndexOf('/') + 1));
        assertTrue(ids.toString(), ids.toString().contains(String.valueOf(pid)));
    }

    @Test
    public void commandsFailBeforeRulesAndOnFailedRule() throws Exception {
        for (int command : new int[]{31, 239}) {
            try {
                core(command, "/proc/version");
                fail();
            } catch (RuntimeException e) {
                assertEquals("No knoxThreatPolicy", e.getMessage());
            }
        }
        try {
            core(242, "com.example.not.installed");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Set package rules failed", e.getMessage());
        }
        assertFalse(ShadowZDD.commands().contains(32));
    }

    @Test
    public void rulesRemovedBroadcastAppliesRulesAgain() throws Exception {
        core(242, app.getPackageName());
        AppStart.set("app.security.bridge.MtdHandler", "threatPolicy", null);
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.MTDL_PACKAGE_RULES_REMOVED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, core(241));
    }

    @Test
    public void mtdSupportFollowsKnoxApiLevel() throws Exception {
        assertEquals(false, core(240));
        EnterpriseDeviceManager.apiLevel = 29;
        assertEquals(true, core(240));
    }

    @Test
    public void certificatesAuditLogAndSimChange() throws Exception {
        JSONArray names = (JSONArray) core(29);
        assertTrue(names.length() > 0);
        assertTrue(names.getString(0).contains("="));

        CompletableFuture<Object> dump = CompletableFuture.supplyAsync(() -> {
            try {
                return core(30);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        while (!dump.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String text = proc((String) dump.get());
        assertTrue(text, text.contains("audit log enabled"));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperator("310260");
        shadowOf(telephony).setSimOperatorName("Carrier");
        shadowOf(telephony).setSimCountryIso("us");
        JSONObject change = (JSONObject) core(223);
        assertEquals("310260", change.getJSONObject("currentSimInfo").getString("operator"));
        assertEquals("Carrier", change.getJSONObject("currentSimInfo").getString("operatorName"));
        assertTrue(change.has("changeTime"));
    }
}
