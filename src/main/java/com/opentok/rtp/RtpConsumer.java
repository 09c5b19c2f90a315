/*
 * Base for codec receivers that RtspClientDriver feeds with RTP payloads. Statistics must be set
 * before the first packet; muted is volatile so changes from other threads reach the reader
 * thread.
 */
package com.opentok.rtp;

import com.opentok.stat.*;

public abstract class RtpConsumer {

    protected SubscriberStatistics statistics;
    protected volatile boolean muted;

    public SubscriberStatistics getStatistics() { return statistics; }

    public void setStatistics(SubscriberStatistics statistics) {
        this.statistics = statistics;
    }

    public void setMuted(boolean muted) { this.muted = muted; }

    public abstract void consumeRtpPacket(int sequenceNumber, boolean marker, byte[] payload);
}
