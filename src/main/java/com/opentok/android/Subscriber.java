/*
 * Abstract subscriber to one Stream, whose subclasses supply the view and the audio and video
 * subscription switches and report through the Listener set here. The protected fields hold the
 * session, the RTSP driver and the stream for those subclasses to share.
 */
package com.opentok.android;

import android.view.*;

import com.opentok.impl.*;
import com.opentok.rtsp.*;

import java.util.*;

public abstract class Subscriber {

    public interface Listener {
        void onSubscriberConnected(Subscriber subscriber);

        void onSubscriberException(Subscriber subscriber, OpentokException exception);
    }

    protected Stream stream;

    protected Listener listener;

    protected SessionImpl session;

    protected RtspClientDriver rtspClientDriver;

    /**
     * Each instance draws its own random UUID string when constructed.
     */
    protected String instanceId = UUID.randomUUID().toString();

    protected Subscriber(Stream stream) { this.stream = stream; }

    public void setListener(Listener listener) { this.listener = listener; }

    public abstract void destroy();

    public abstract View getView();

    public abstract boolean getSubscribeToAudio();

    public abstract boolean getSubscribeToVideo();

    public abstract void setSubscribeToAudio(boolean subscribeToAudio);

    public abstract void setSubscribeToVideo(boolean subscribeToVideo);
}
