/*
 * Holds a single process-wide RadioManager that binds to RadioService and forwards player calls to
 * it. The service reference is set only when onServiceConnected runs, so bind must be called and
 * the connection must complete before the forwarding methods are used; until then they throw
 * NullPointerException.
 */
package com.branonia.branonia.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.greenrobot.eventbus.EventBus;

public class RadioManager {

    private static RadioManager instance = null;

    /**
     * This field is static and is not cleared on disconnect, so it keeps the last bound service.
     */
    private static RadioService service;

    private Context context;
    private boolean serviceBound;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            RadioService.LocalBinder b = (RadioService.LocalBinder) binder;
            service = b.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    private RadioManager (Context context) {
        this.context = context;
        serviceBound = false;
    }

    /**
     * Only the first call's context is kept; later calls ignore their argument.
     */
    public static RadioManager with(Context context) {
        if (instance == null) {
            instance = new RadioManager(context);
        }
        return instance;
    }

    public static RadioService getService() {
        return service;
    }

    public void playOrPause(String streamUrl) {
        service.playOrPause(streamUrl);
    }

    public boolean isPlaying() {
        return service.isPlaying();
    }

    public void bind() {
        Intent intent = new Intent(context, RadioService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // bindService connects asynchronously, so nothing is posted on the first bind; on later
        // binds the known status is posted so subscribers can catch up.
        if (service != null) {
            EventBus.getDefault().post(service.getStatus());
        }
    }

    public void stop() {
        service.stopSelf();
    }

    public long getDuration() {
        return service.getDuration();
    }

    public long getCurrentPosition() {
        return service.getCurrentPosition();
    }

    public void getProgress() {
        service.getProgress();
    }

    public void setProgress(int position) {
        service.setProgress(position);
    }

    public void unbind() {
        // This must follow bind, since unbindService throws for a connection that is not
        // registered; serviceBound is not reset here.
        context.unbindService(serviceConnection);
    }
}
