/*
 * Runs radio playback in a service where the activity's manager and the notification's buttons
 * drive one ExoPlayer, and onEvents turns every batch of player changes into one PlaybackStatus
 * string. That string is the state the rest relies on. playOrPause and isPlaying branch on it,
 * EventBus subscribers receive it, and it decides whether the notification is shown or cancelled.
 * Playing a stream also starts the service, so it keeps running after clients unbind, and the stop
 * button stops both the player and the service.
 */
package com.branonia.branonia.player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import com.branonia.branonia.settings.Config;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays a stream on ExoPlayer, posts each PlaybackStatus change on EventBus and keeps the media
 * notification in step.
 */
public class RadioService extends Service implements Player.Listener {

    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    /**
     * Package-private; the tests in this package read its selected tracks.
     */
    ExoPlayer exoPlayer;
    private MediaSessionCompat mediaSession;
    private MediaNotificationManager notificationManager;
    /**
     * Only onEvents changes it, so it lags the player until ExoPlayer reports. Its starting value,
     * IDLE, falls through to loading a stream in playOrPause.
     */
    private String status = PlaybackStatus.IDLE;
    /**
     * Index into Config.STATIONS. It starts at 0 to match the default PLAYER_SUBTITLE, and only
     * step changes it.
     */
    private int station;

    @Override
    public void onCreate() {
        super.onCreate();
        exoPlayer = new ExoPlayer.Builder(this).build();
        exoPlayer.addListener(this);
        mediaSession = new MediaSessionCompat(this, "RadioService");
        notificationManager = new MediaNotificationManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Handles the notification's buttons.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start made by play carries no action and matches none of the branches, so it only
        // keeps the service started.
        String action = intent.getAction();
        if ("com.branonia.branonia.player.ACTION_PLAY".equals(action)) {
            exoPlayer.play();
        } else if ("com.branonia.branonia.player.ACTION_PAUSE".equals(action)) {
            exoPlayer.pause();
        } else if ("com.branonia.branonia.player.ACTION_STOP".equals(action)) {
            exoPlayer.stop();
            // stop leaves the player in STATE_IDLE, which onEvents reports as STOPPED, and that
            // cancels the notification.
            stopSelf();
        } else if ("com.branonia.branonia.player.ACTION_PREV".equals(action)) {
            step(-1);
        } else if ("com.branonia.branonia.player.ACTION_NEXT".equals(action)) {
            step(1);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        exoPlayer.release();
        mediaSession.release();
        notificationManager.cancelNotify();
        super.onDestroy();
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * Pauses while playing or loading, resumes when paused, and otherwise plays streamUrl.
     */
    public void playOrPause(String streamUrl) {
        if (isPlaying()) {
            exoPlayer.pause();
        } else if (PlaybackStatus.PAUSED.equals(status)) {
            // Resuming keeps the loaded item and its position instead of fetching the stream
            // again.
            exoPlayer.play();
        } else {
            // IDLE, STOPPED and ERROR all reach here, and play loads streamUrl afresh.
            play(streamUrl);
        }
    }

    /**
     * True while a stream plays or loads to play.
     */
    public boolean isPlaying() {
        return PlaybackStatus.PLAYING.equals(status) || PlaybackStatus.LOADING.equals(status);
    }

    public String getStatus() {
        return status;
    }

    public long getDuration() {
        return exoPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }

    /**
     * Posts the current position (ms) on EventBus.
     */
    public void getProgress() {
        // Posted as a boxed Long, so subscribers receive it alongside the status strings and must
        // tell the two apart by type.
        EventBus.getDefault().post(getCurrentPosition());
    }

    public void setProgress(int position) {
        exoPlayer.seekTo(position);
    }

    /**
     * Starts this service, so that it outlives an unbind, and plays streamUrl.
     */
    private void play(String streamUrl) {
        startService(new Intent(this, RadioService.class));
        // setMediaItem replaces whatever was loaded, so a station change starts the new stream
        // from its beginning.
        exoPlayer.setMediaItem(MediaItem.fromUri(streamUrl));
        exoPlayer.prepare();
        exoPlayer.play();
    }

    /**
     * Steps by delta through Config.STATIONS, wrapping around, and plays that station.
     */
    private void step(int delta) {
        // Adding the length keeps the dividend non-negative, because Java's % keeps the dividend's
        // sign. With two stations, from 0 with delta -1 gives (0 - 1 + 2) % 2 = 1, and from 1 with
        // delta 1 gives (1 + 1 + 2) % 2 = 0.
        station = (station + delta + Config.STATIONS.length) % Config.STATIONS.length;
        Config.PLAYER_SUBTITLE = Config.STATIONS[station][0];
        // The subtitle is set before updateNotify so that the notification shows the new station's
        // name.
        notificationManager.updateNotify();
        play(Config.STATIONS[station][1]);
    }

    /**
     * After each batch of player changes, a new status is posted and drives the notification.
     */
    @Override
    public void onEvents(Player player, Player.Events events) {
        int state = player.getPlaybackState();
        String next;
        // The order matters. An error is checked first because a failed player is also idle. Idle
        // and ended come before playWhenReady, so a stopped player that is set to resume still
        // reports STOPPED rather than LOADING.
        if (player.getPlayerError() != null) {
            next = PlaybackStatus.ERROR;
        } else if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
            next = PlaybackStatus.STOPPED;
        } else if (!player.getPlayWhenReady()) {
            next = PlaybackStatus.PAUSED;
        } else if (state == Player.STATE_READY) {
            next = PlaybackStatus.PLAYING;
        } else {
            next = PlaybackStatus.LOADING;
        }
        // Repeated statuses are dropped, so subscribers and the notification see each change once,
        // although onEvents fires for many unrelated events.
        if (next.equals(status)) {
            return;
        }
        status = next;
        EventBus.getDefault().post(status);
        if (status.equals(PlaybackStatus.STOPPED) || status.equals(PlaybackStatus.ERROR)) {
            notificationManager.cancelNotify();
        } else {
            notificationManager.startNotify(status);
        }
    }
}
