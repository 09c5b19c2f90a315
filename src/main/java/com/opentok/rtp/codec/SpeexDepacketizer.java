/*
 * Counts each audio payload's bits, muted or not, and passes unmuted payloads with their sequence
 * number to the renderer, which must be set first.
 */
package com.opentok.rtp.codec;

import com.opentok.media.*;
import com.opentok.rtp.*;

public class SpeexDepacketizer extends RtpConsumer {

    private AndroidAudioRenderer renderer;

    public void setRenderer(AndroidAudioRenderer renderer) { this.renderer = renderer; }

    public void consumeRtpPacket(int sequenceNumber, boolean marker, byte[] payload) {
        statistics.didReceiveAudioBits(payload.length * 8);
        if (!muted) {
            renderer.render(payload, sequenceNumber);
        }
    }
}
