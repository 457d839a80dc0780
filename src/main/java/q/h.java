package q;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

/**
 * NotificationCompat.Builder whose fields are set directly: u_3 holds the small icon, delete
 * intent and flags; e title, f text, g content intent, h full-screen intent, i large icon,
 * k priority, n category, q_3 visibility, v silent. b() hands them to androidx's builder.
 */
public final class h extends NotificationCompat.Builder {
    public final Notification u_3 = new Notification();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public PendingIntent h;
    public IconCompat i;
    public int k;
    public String n;
    public int q_3;
    public boolean v;

    public h(Context context, String channelId) {
        super(context, channelId);
    }

    public static CharSequence c(CharSequence text) {
        return limitCharSequenceLength(text);
    }

    public final void d(int flag, boolean on) {
        this.u_3.flags = on ? this.u_3.flags | flag : this.u_3.flags & ~flag;
    }

    public final void a(int icon, CharSequence title, PendingIntent intent) {
        addAction(icon, title, intent);
    }

    public final void e(NotificationCompat.Style style) {
        setStyle(style);
    }

    public final Notification b() {
        setSmallIcon(this.u_3.icon).setContentTitle(this.e).setContentText(this.f).setContentIntent(this.g)
                .setDeleteIntent(this.u_3.deleteIntent).setFullScreenIntent(this.h, (this.u_3.flags & 128) != 0)
                .setPriority(this.k).setCategory(this.n).setVisibility(this.q_3).setSilent(this.v)
                .setLargeIcon(this.i == null ? null : this.i.toIcon(this.mContext));
        Notification notification = build();
        notification.flags |= this.u_3.flags;
        return notification;
    }
}
