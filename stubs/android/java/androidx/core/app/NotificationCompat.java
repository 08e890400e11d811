// Stand-in for androidx.core's NotificationCompat, which no reachable registry serves: only the
// members the app calls, built on the framework's own Notification.Builder (API 26 and later).
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    protected NotificationCompat() {}

    public static class BigTextStyle {
        private CharSequence bigText;

        public BigTextStyle bigText(CharSequence text) {
            bigText = text;
            return this;
        }
    }

    public static class Builder {
        private final Notification.Builder b;

        public Builder(Context context, String channelId) {
            b = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }

        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }

        public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }

        public Builder setCategory(String category) { b.setCategory(category); return this; }

        public Builder setAutoCancel(boolean autoCancel) { b.setAutoCancel(autoCancel); return this; }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) { b.setOnlyAlertOnce(onlyAlertOnce); return this; }

        public Builder setOngoing(boolean ongoing) { b.setOngoing(ongoing); return this; }

        /**
         * A null style throws NullPointerException here, unlike androidx, which accepts null and
         * clears the style.
         */
        public Builder setStyle(BigTextStyle style) {
            b.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
            return this;
        }

        public Notification build() { return b.build(); }
    }
}
