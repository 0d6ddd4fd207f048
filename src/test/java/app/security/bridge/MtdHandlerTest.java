package app.security.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.samsung.android.knox.EnterpriseDeviceManager;

import ddsdk.ShadowZDD;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.AppStart;

/**
 * The Knox threat-defence commands the core sends. The Knox licence server refuses the licence,
 * so every licensed Knox call is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MtdHandlerTest {

    @Before
    public void start() throws Exception {
        AppStart.start();
    }

    @After
    public void noKnox() {
        // apiLevel is static, so it is reset after each test to keep Knox absent for the next.
        EnterpriseDeviceManager.apiLevel = 0;
    }

    private static Object core(int command, Object... args) throws Exception {
        // The arguments reach the command handler in order, as a JSONArray.
        return ShadowZDD.dispatch(command, new JSONArray(args));
    }

    /**
     * Passes only if the command throws a RuntimeException with exactly this message.
     */
    private static void assertFails(String message, int command, Object... args) throws Exception {
        try {
            core(command, args);
            fail("command " + command + " answered");
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void licensedCommandsAreRefused() throws Exception {
        // With Knox at API level 29, licence-bound commands fail with the licence message and
        // policy-bound ones with the policy message.
        EnterpriseDeviceManager.apiLevel = 29;
        assertFails("Knox licence is not active", 29);
        assertFails("Knox licence is not active", 30);
        assertFails("Knox licence is not active", 223);
        assertFails("Knox licence is not active", 242, "com.prinevia.zips");
        assertFails("No knoxThreatPolicy", 31, "/proc/version");
        assertFails("No knoxThreatPolicy", 239, "com.prinevia.zips");
        // 241 answers false instead of throwing, and 32 is never registered.
        assertEquals(false, core(241));
        assertFalse(ShadowZDD.commands().contains(32));
    }

    @Test
    public void mtdSupportFollowsKnoxApiLevel() throws Exception {
        // 240 answers false while apiLevel is 0 and true at 29.
        assertEquals(false, core(240));
        EnterpriseDeviceManager.apiLevel = 29;
        assertEquals(true, core(240));
    }
}
