package media.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Notification;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaNotificationStyleTest {

    private static Notification build(MediaNotificationStyle style) {
        return new NotificationCompat.Builder(RuntimeEnvironment.getApplication(), "media")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .addAction(android.R.drawable.ic_media_play, "Play", null)
                .setStyle(style)
                .build();
    }

    @Test
    public void styleCarriesCompactActionsAndSessionWhenSet() {
        MediaSession session = new MediaSession(RuntimeEnvironment.getApplication(), "test");
        MediaNotificationStyle style = new MediaNotificationStyle();
        // Index 0 is the one Play action added in build.
        style.compactActions = new int[]{0};
        style.sessionToken = MediaSessionCompat.Token.fromToken(session.getSessionToken());
        Notification notification = build(style);
        assertEquals(Notification.MediaStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertArrayEquals(new int[]{0}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        // The compat token is turned back into the framework session token.
        assertEquals(session.getSessionToken(), notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        // Without a token or actions, the style still sets the media template but adds no session
        // extra.
        Notification plain = build(new MediaNotificationStyle());
        assertEquals(Notification.MediaStyle.class.getName(), plain.extras.getString(Notification.EXTRA_TEMPLATE));
        assertFalse(plain.extras.containsKey(Notification.EXTRA_MEDIA_SESSION));
    }
}
