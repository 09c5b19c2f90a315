package com.opentok.rtp;

import com.opentok.stat.*;

public abstract class RtpConsumer {

    protected SubscriberStatistics networkSubscriber;
    protected volatile boolean muted;

    public SubscriberStatistics getNetworkSubscriber() { return networkSubscriber; }

    public void setNetworkSubscriber(SubscriberStatistics networkSubscriber) {
        this.networkSubscriber = networkSubscriber;
    }

    public void setMuted(boolean muted) { this.muted = muted; }

    public abstract void consumeRtpPacket(int sequenceNumber, boolean marker, byte[] payload);
}
