package app.auth;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Microsoft sign-in through the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MsalAuthManagerTest {

    private final MsalAuthManager manager = new MsalAuthManager("test");
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    @Before
    public void activity() {
        manager.setActivity(Robolectric.buildActivity(Activity.class).create().get());
    }

    private JSONObject token(boolean silent) throws Exception {
        if (silent) {
            manager.initAndAcquireTokenSilent(answer -> { answers.add(answer); return kotlin.Unit.INSTANCE; });
        } else {
            manager.initAndAcquireToken(answer -> { answers.add(answer); return kotlin.Unit.INSTANCE; });
        }
        return new JSONObject((String) answers.poll(10, TimeUnit.SECONDS));
    }

    private Object cleared() throws Exception {
        manager.clearAccountsAsync(result -> { answers.add(result); return kotlin.Unit.INSTANCE; });
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void signInThenSilentTokenThenClear() throws Exception {
        assertEquals(false, cleared());
        assertEquals("NO_ACCOUNT", token(true).getString("error"));
        String first = token(false).getString("token");
        assertEquals(first, token(true).getString("token"));

        assertEquals(true, cleared());
        assertEquals("NO_ACCOUNT", token(true).getString("error"));
    }

    @Test
    public void withoutActivityTheClientMustBeInitialized() throws Exception {
        token(true);
        manager.setActivity(null);
        assertEquals("Client must be initialized", token(false).getString("error"));
        assertEquals("Client must be initialized", token(true).getString("error"));
    }
}
