/*
 * Shows the first station's playback with one button and a status line, all through a RadioManager
 * built from the application context. The activity registers on EventBus and binds in onStart, and
 * it undoes both in onStop. Each status string posted while it is registered updates both views on
 * the main thread.
 */
package com.branonia.branonia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.branonia.branonia.player.RadioManager;
import com.branonia.branonia.settings.Config;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Launcher screen: a button that plays or pauses the first station, and the status.
 */
public class MainActivity extends Activity {

    private RadioManager radioManager;
    private Button playPause;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        playPause = findViewById(R.id.play_pause);
        status = findViewById(R.id.status);
        radioManager = RadioManager.with(getApplicationContext());
        // The URL is read at each tap, not at creation, so a later change to Config.STATIONS
        // applies to the next tap.
        playPause.setOnClickListener(v -> radioManager.playOrPause(Config.STATIONS[0][1]));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering before bind lets a status posted as the manager binds reach onStatus; the
        // tests see such a post right after bind.
        EventBus.getDefault().register(this);
        radioManager.bind();
    }

    @Override
    protected void onStop() {
        radioManager.unbind();
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Shows each posted status; the button offers Pause while playing or loading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatus(String playbackStatus) {
        status.setText(playbackStatus);
        // The label comes from isPlaying rather than from playbackStatus, so LOADING shows Pause
        // just as PLAYING does.
        playPause.setText(radioManager.isPlaying() ? R.string.pause : R.string.play);
    }
}
