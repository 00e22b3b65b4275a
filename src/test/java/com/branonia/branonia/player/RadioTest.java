/*
 * Drives the real activity, service and notification under Robolectric against a local HTTP server
 * that serves one MP3 for any path. Each test begins playing station one by tapping the activity's
 * button. It then works the service through its notification buttons and a RadioManager, checking
 * the statuses posted on EventBus, the views, the notification and which path was fetched. waitFor
 * is the point of synchronisation: it advances the main looper and real time until a status has
 * been posted, then clears the record so the next wait sees only new posts.
 */
package com.branonia.branonia.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.widget.Button;

import com.branonia.branonia.MainActivity;
import com.branonia.branonia.R;
import com.branonia.branonia.settings.Config;
import com.google.android.exoplayer2.C;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app under Robolectric, the host: it binds the service and has the MP3 decoder. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private final List<Object> posted = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Path of the most recent request, which shows which station a step loaded.
     */
    private String lastPath;
    private RadioService service;
    private ActivityController<MainActivity> activity;
    private Button playPause;

    @Before
    public void setUp() throws Exception {
        byte[] mp3 = getClass().getResourceAsStream("/tone.mp3").readAllBytes();
        // Port 0 lets the system pick a free port, which is read back to build the station URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastPath = exchange.getRequestURI().getPath();
            exchange.sendResponseHeaders(200, mp3.length);
            exchange.getResponseBody().write(mp3);
            exchange.close();
        });
        server.start();
        Config.STATIONS[0][1] = "http://127.0.0.1:" + server.getAddress().getPort() + "/one.mp3";
        // Points station two at the same server under /two.mp3, so lastPath tells the two stations
        // apart.
        Config.STATIONS[1][1] = Config.STATIONS[0][1].replace("one", "two");
        // Registering an audio/mpeg decoder at 8000 Hz mono gives ExoPlayer a codec under
        // Robolectric, so it can select the MP3's audio track that the first test checks.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 8000, 1)).build()).build());
        service = Robolectric.setupService(RadioService.class);
        // Makes the app's bindService return this service's binder, so the activity, each
        // RadioManager and the test all share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), service.onBind(null));
        EventBus.getDefault().register(this);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        posted.clear(); // a service's from an earlier test
        playPause = activity.get().findViewById(R.id.play_pause);
        playPause.performClick();
        waitFor(PlaybackStatus.PLAYING);
    }

    @After
    public void tearDown() {
        activity.stop().destroy();
        EventBus.getDefault().unregister(this);
        service.onDestroy();
        server.stop(0);
    }

    @Subscribe
    public void onEvent(Object event) {
        // Taking Object records both the status strings and the Long positions posted by
        // getProgress.
        posted.add(event);
    }

    private void waitFor(String status) throws InterruptedException {
        // Idles the main looper in 10 ms steps and sleeps briefly in real time so that ExoPlayer's
        // background threads can progress. After 2000 rounds the assertion fails with the status
        // as its message.
        for (int i = 0; i < 2000 && !posted.contains(status); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(status, posted.contains(status));
        posted.clear();
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MediaNotificationManager.NOTIFICATION_ID);
    }

    /** What a tap on a notification button sends to onStartCommand. */
    private Intent button(int index) {
        return shadowOf(notification().actions[index].actionIntent).getSavedIntent();
    }

    @Test
    public void startsPlaysPausesAndSeeks() throws Exception {
        assertEquals("Pause", playPause.getText().toString());
        // The other tests use action 0 as prev, 1 as play-pause, 2 as next and 3 as stop.
        assertArrayEquals(new int[] {0, 1, 2}, notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertTrue(service.exoPlayer.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO));
        assertEquals(2, shadowOf(app).getAllStartedServices().size()); // by the bind, then itself
        playPause.performClick();
        waitFor(PlaybackStatus.PAUSED);
        assertEquals("Play", playPause.getText().toString());
        RadioManager radio = RadioManager.with(app);
        radio.bind();
        // Binding a second manager posts only the current status, which shows the pause was
        // reported once.
        assertEquals(List.of(PlaybackStatus.PAUSED), posted);
        // The served tone lasts about 10150 ms, with 200 ms allowed either way.
        assertEquals(10150, radio.getDuration(), 200);
        radio.setProgress(5000);
        radio.getProgress();
        // Index 0 holds the PAUSED posted on binding, so the position is the second post.
        assertEquals(5000L, posted.get(1));
        service.onStartCommand(button(1), 0, 1);
        waitFor(PlaybackStatus.PLAYING);
        // A position at or past the seek shows that the notification's play resumed the stream
        // rather than reloading it.
        assertTrue(radio.getCurrentPosition() >= 5000);
        service.onStartCommand(button(1), 0, 1);
        waitFor(PlaybackStatus.PAUSED);
        // From PAUSED, the activity's tap resumes playback through the same branch.
        playPause.performClick();
        waitFor(PlaybackStatus.PLAYING);
    }

    @Test
    public void nextAndPrevWrapAroundTheStations() throws Exception {
        // The station starts at 0, so next goes to Two, next wraps to One, and prev wraps back to
        // Two, which the final assertion checks.
        for (int index : new int[] {2, 2, 0}) { // next, next (wraps), prev (wraps)
            service.onStartCommand(button(index), 0, 1);
            waitFor(PlaybackStatus.PLAYING);
            assertEquals(Config.PLAYER_SUBTITLE.endsWith("Two") ? "/two.mp3" : "/one.mp3", lastPath);
        }
        assertEquals("Branonia Two", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void stopAndErrorRemoveTheNotification() throws Exception {
        service.onStartCommand(button(3), 0, 1);
        waitFor(PlaybackStatus.STOPPED);
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // With the server gone, a new play from STOPPED cannot fetch the stream, so the player
        // error must yield ERROR and leave the notification removed.
        server.stop(0);
        RadioManager.with(app).playOrPause(Config.STATIONS[1][1]);
        waitFor(PlaybackStatus.ERROR);
        assertNull(notification());
    }
}
