/*
 * Builds the media-style notification that keeps RadioService in the foreground and lets the user
 * control playback from it. startNotify rebuilds the whole notification on each call, choosing a
 * play or pause button from the given status, and keeps the builder in a field. updateNotify
 * reuses that builder to refresh only the title and subtitle, so it has an effect only after
 * startNotify has run. cancelNotify ends the foreground state and removes the notification.
 */
package com.branonia.branonia.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.branonia.branonia.MainActivity;
import com.branonia.branonia.R;
import com.branonia.branonia.settings.Config;

public class MediaNotificationManager {
    /**
     * One id is shared by startForeground, notify and cancel, so all three act on the same
     * notification.
     */
    public static final int NOTIFICATION_ID = 556;

    private RadioService service;
    private NotificationManagerCompat notificationManager;
    /**
     * Null until the first startNotify call; updateNotify relies on it to keep the actions and
     * play/pause icon from that call.
     */
    NotificationCompat.Builder builder;
    private Resources resources;
    /**
     * Must match the channel id passed to the builder, or the notification is posted to a channel
     * that was never created on API 26 and above.
     */
    private final String PRIMARY_CHANNEL = "PRIMARY_CHANNEL_ID";
    private final String PRIMARY_CHANNEL_NAME = "PRIMARY";

    public MediaNotificationManager(RadioService service) {
        this.service = service;
        this.resources = service.getResources();
        notificationManager = NotificationManagerCompat.from(this.service);
    }

    /**
     * The status is compared with PlaybackStatus.PAUSED by equals, so a null status throws; any
     * value other than PAUSED shows a pause button.
     */
    public void startNotify(String playbackStatus) {
        Bitmap largeIcon = BitmapFactory.decodeResource(resources, R.drawable.icone);
        int icon = R.drawable.ic_pause_white;
        Intent playPauseIntent = new Intent(service, RadioService.class);
        playPauseIntent.setAction("com.branonia.branonia.player.ACTION_PAUSE");
        // Each PendingIntent gets its own request code (0 to 5), which keeps them separate from
        // one another.
        PendingIntent playPauseAction = PendingIntent.getService(service, 1, playPauseIntent, 0);
        // When paused, the same intent is switched to ACTION_PLAY and wrapped again with code 2;
        // the pause PendingIntent built above is then left unused.
        if (playbackStatus.equals(PlaybackStatus.PAUSED)) {
            icon = R.drawable.ic_play_white;
            playPauseIntent.setAction("com.branonia.branonia.player.ACTION_PLAY");
            playPauseAction = PendingIntent.getService(service, 2, playPauseIntent, 0);
        }

        Intent stopIntent = new Intent(service, RadioService.class);
        stopIntent.setAction("com.branonia.branonia.player.ACTION_STOP");
        PendingIntent stopAction = PendingIntent.getService(service, 3, stopIntent, 0);

        Intent prevIntent = new Intent(service, RadioService.class);
        prevIntent.setAction("com.branonia.branonia.player.ACTION_PREV");
        PendingIntent prevStation = PendingIntent.getService(service, 4, prevIntent, 0);

        Intent nextIntent = new Intent(service, RadioService.class);
        nextIntent.setAction("com.branonia.branonia.player.ACTION_NEXT");
        PendingIntent nextStation = PendingIntent.getService(service, 5, nextIntent, 0);

        Intent notificationIntent = new Intent(service, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, notificationIntent, 0);

        // Clears any earlier notification with this id before the new one is built.
        notificationManager.cancel(NOTIFICATION_ID);
        // Create a NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; low importance means the notification makes no
            // sound.
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel(PRIMARY_CHANNEL, PRIMARY_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(mChannel);
        }


        builder = new NotificationCompat.Builder(service, PRIMARY_CHANNEL);
        builder.setAutoCancel(false);
        builder.setContentTitle(Config.PLAYER_TITLE);
        builder.setContentText(Config.PLAYER_SUBTITLE);
        builder.setLargeIcon(largeIcon);
        builder.setContentIntent(pendingIntent);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setSmallIcon(android.R.drawable.stat_sys_headset);

        // Prev and next surround play/pause, giving action indexes 0 prev, 1 pause, 2 next, 3
        // stop, or 0 pause, 1 stop without them.
        if (Config.PLAYER_PREV_NEXT) {
            builder.addAction(R.drawable.exo_icon_previous, "prev", prevStation);
        }

        builder.addAction(icon, "pause", playPauseAction);

        if (Config.PLAYER_PREV_NEXT) {
            builder.addAction(R.drawable.exo_icon_next, "next", nextStation);
        }

        builder.addAction(R.drawable.ic_close_white, "stop", stopAction);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setWhen(System.currentTimeMillis());

        // The compact indexes follow that order: {0, 1, 2} shows prev, pause and next, while {0,
        // 1} shows pause and stop.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(service.getMediaSession().getSessionToken())
                .setShowActionsInCompactView(Config.PLAYER_PREV_NEXT ? new int[] {0, 1, 2} : new int[] {0, 1})
                .setShowCancelButton(true)
                .setCancelButtonIntent(stopAction)
        );

        // Posts the notification and promotes the service to the foreground in a single call.
        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Keeps the last play or pause icon and only re-reads the Config title and subtitle.
     */
    public void updateNotify() {
        if (builder != null) {
            builder.setContentTitle(Config.PLAYER_TITLE);
            builder.setContentText(Config.PLAYER_SUBTITLE);

            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    public void cancelNotify() {
        // Passing true also removes the notification.
        service.stopForeground(true);
    }


}
