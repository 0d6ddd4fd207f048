package g7;

import android.content.Context;

/**
 * The ZDD session, whose bearer token is kept in the "zdd" preferences file.
 */
public class SessionManager {

    /**
     * Ends the session by removing the saved bearer token.
     */
    public void shutdown(Context context) {
        // apply removes the token from memory at once; other entries in "zdd" remain.
        context.getSharedPreferences("zdd", Context.MODE_PRIVATE).edit().remove("bearer").apply();
    }
}
