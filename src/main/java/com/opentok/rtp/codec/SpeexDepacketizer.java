package com.opentok.rtp.codec;

import com.opentok.media.AndroidAudioRenderer;
import com.opentok.rtp.RtpConsumer;
import com.opentok.stat.SubscriberStatistics;

public class SpeexDepacketizer implements RtpConsumer {

    private SubscriberStatistics networkSubscriber;
    private AndroidAudioRenderer renderer;
    private volatile boolean muted;

    public SubscriberStatistics getNetworkSubscriber() {
        return networkSubscriber;
    }

    public void setNetworkSubscriber(SubscriberStatistics networkSubscriber) {
        this.networkSubscriber = networkSubscriber;
    }

    public void setRenderer(AndroidAudioRenderer renderer) {
        this.renderer = renderer;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void consumeRtpPacket(int sequenceNumber, boolean marker, byte[] payload) {
        networkSubscriber.didReceiveAudioBits(payload.length * 8);
        if (!muted) {
            renderer.render(payload, sequenceNumber);
        }
    }
}
