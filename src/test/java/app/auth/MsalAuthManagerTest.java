package app.auth;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.prinevia.zips.MainActivity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Dart;

/** Microsoft sign-in through the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MsalAuthManagerTest {

    /**
     * Each call answers a JSON string carrying either a "token" or an "error" field.
     */
    private final Dart dart = new Dart("com.prinevia.plugin/security");

    private JSONObject token(String method) throws Exception {
        return new JSONObject((String) dart.call(method, null));
    }

    @Test
    public void signInThenSilentTokenThenClear() throws Exception {
        Robolectric.buildActivity(MainActivity.class).create();
        // clearAccounts answers whether an account was there to remove: false before any sign-in,
        // true after one.
        assertEquals(false, dart.call("clearAccounts", null));
        assertEquals("NO_ACCOUNT", token("acquireTokenSilent").getString("error"));
        String first = token("acquireToken").getString("token");
        // The silent call must hand back the same token the interactive call just got.
        assertEquals(first, token("acquireTokenSilent").getString("token"));

        assertEquals(true, dart.call("clearAccounts", null));
        assertEquals("NO_ACCOUNT", token("acquireTokenSilent").getString("error"));
    }

    @Test
    public void withoutActivityTheClientMustBeInitialized() throws Exception {
        // With no activity set, every call is expected to answer the "Client must be initialized"
        // error.
        MsalAuthManager manager = new MsalAuthManager("test");
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        kotlin.jvm.functions.Function1<String, kotlin.Unit> answer = result -> {
            answers.add(result);
            return kotlin.Unit.INSTANCE;
        };
        manager.initAndAcquireToken(answer);
        assertEquals("Client must be initialized", new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getString("error"));
        manager.setActivity(Robolectric.buildActivity(Activity.class).create().get());
        manager.initAndAcquireTokenSilent(answer);
        // This answer is drained but not checked; it only keeps the queue in step for the next
        // poll.
        answers.poll(10, TimeUnit.SECONDS);
        // Removing the activity must put the manager back into the uninitialized state.
        manager.setActivity(null);
        manager.initAndAcquireToken(answer);
        assertEquals("Client must be initialized", new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getString("error"));
        manager.initAndAcquireTokenSilent(answer);
        assertEquals("Client must be initialized", new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getString("error"));
    }
}
