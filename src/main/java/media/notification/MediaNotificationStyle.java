/*
 * Adapts NotificationCompat to the platform Notification.MediaStyle. apply builds the platform
 * style, adds the compact-view actions and media session token when they are set, and installs it
 * on the underlying Notification.Builder.
 */
package media.notification;

import android.app.Notification;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationBuilderWithBuilderAccessor;
import androidx.core.app.NotificationCompat;

public class MediaNotificationStyle extends NotificationCompat.Style {

    int[] compactActions = null;
    MediaSessionCompat.Token sessionToken;

    @Override
    public void apply(NotificationBuilderWithBuilderAccessor builder) {
        Notification.MediaStyle style = new Notification.MediaStyle();
        style = buildStyle(style);
        builder.getBuilder().setStyle(style);
    }

    @Override
    public RemoteViews makeContentView(NotificationBuilderWithBuilderAccessor builder) {
        // Returning null supplies no custom RemoteViews, leaving layout to the platform style set
        // in apply.
        return null;
    }

    @Override
    public RemoteViews makeBigContentView(NotificationBuilderWithBuilderAccessor builder) {
        return null;
    }

    Notification.MediaStyle buildStyle(Notification.MediaStyle style) {
        // Each setting is applied only when non-null, so a style with neither field set adds
        // nothing to the builder.
        if (compactActions != null) {
            style.setShowActionsInCompactView(compactActions);
        }

        if (sessionToken != null) {
            // The object from getToken() must be a platform MediaSession.Token, or this cast throws
            // ClassCastException.
            style.setMediaSession((MediaSession.Token)sessionToken.getToken());
        }

        return style;
    }

}
