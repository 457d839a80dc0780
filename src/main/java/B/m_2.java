package B;

import android.app.Notification;
import android.media.session.MediaSession;

import androidx.core.app.NotificationBuilderWithBuilderAccessor;
import androidx.core.app.NotificationCompat;

/** The media notification style: b the actions shown compact, c the media session's token. */
public final class m_2 extends NotificationCompat.Style {
    public int[] b;
    public MediaSession.Token c;

    @Override
    public final void apply(NotificationBuilderWithBuilderAccessor builder) {
        builder.getBuilder().setStyle(new Notification.MediaStyle().setShowActionsInCompactView(this.b).setMediaSession(this.c));
    }
}
