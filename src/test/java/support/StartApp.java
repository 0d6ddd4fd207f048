package support;

import static org.junit.Assert.assertTrue;

import ddsdk.ShadowZDD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: runs the app under Robolectric, its host, from its provider, and prints
 * the app's log lines as it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppStart.start();
        System.out.println("Security started; core commands registered: " + ShadowZDD.commands());
        // Fails the start when it registered no core command through the ShadowZDD shadow.
        assertTrue(!ShadowZDD.commands().isEmpty());
    }
}
