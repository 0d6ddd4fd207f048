package media.notification;

import android.app.Notification;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import androidx.core.app.m_2;
import androidx.core.app.n_2;

public class MediaNotificationStyle extends n_2.j_2 {

    int[] compactActions = null;
    MediaSessionCompat.Token sessionToken;

    /**
     * Compact actions and the session token are set on the style only when they are non-null.
     */
    @Override
    public void b(m_2 builder) {
        Notification.MediaStyle style = new Notification.MediaStyle();
        style = buildStyle(style);
        builder.a().setStyle(style);
    }

    @Override
    public RemoteViews r(m_2 iNotificationBuilder) {
        return null;
    }

    @Override
    public RemoteViews s(m_2 iNotificationBuilder) {
        return null;
    }

    Notification.MediaStyle buildStyle(Notification.MediaStyle style) {
        if (compactActions != null) {
            style.setShowActionsInCompactView(compactActions);
        }

        if (sessionToken != null) {
            // The object from b() must be a platform MediaSession.Token, or this cast throws
            // ClassCastException.
            style.setMediaSession((MediaSession.Token)sessionToken.b());
        }

        return style;
    }

}
