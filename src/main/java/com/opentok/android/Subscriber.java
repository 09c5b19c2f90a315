package com.opentok.android;

import android.view.View;

import com.opentok.impl.SessionImpl;
import com.opentok.rtsp.RtspClientDriver;

import java.util.UUID;

public abstract class Subscriber {

    public interface Listener {
        void onSubscriberConnected(Subscriber subscriber);

        void onSubscriberException(Subscriber subscriber, OpentokException exception);
    }

    protected Stream stream;

    protected Listener listener;

    protected SessionImpl session;

    protected RtspClientDriver rtspClientDriver;

    protected String instanceId = UUID.randomUUID().toString();

    protected Subscriber(Stream stream) {
        this.stream = stream;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract void destroy();

    public abstract View getView();

    public abstract boolean getSubscribeToAudio();

    public abstract boolean getSubscribeToVideo();

    public abstract void setSubscribeToAudio(boolean subscribeToAudio);

    public abstract void setSubscribeToVideo(boolean subscribeToVideo);
}
