package com.opentok.rtp;

public interface RtpConsumer {
    void consumeRtpPacket(int sequenceNumber, boolean marker, byte[] payload);
}
