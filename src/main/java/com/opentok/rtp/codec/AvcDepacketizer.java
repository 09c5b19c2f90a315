/*
 * Rebuilds H.264 access units as Annex B bytes from RTP payloads, decoding each when the marker
 * bit closes it.
 */
package com.opentok.rtp.codec;

import com.opentok.media.avc.*;
import com.opentok.rtp.*;

import java.io.*;

public class AvcDepacketizer extends RtpConsumer {

    private static final byte[] START_CODE = {0, 0, 0, 1};

    private final ByteArrayOutputStream accessUnit = new ByteArrayOutputStream();
    private AvcDecoder avcDecoder;

    public void setAvcDecoder(AvcDecoder avcDecoder) { this.avcDecoder = avcDecoder; }

    public void consumeRtpPacket(int sequenceNumber, boolean marker, byte[] payload) {
        statistics.didReceiveVideoBits(payload.length * 8);
        // Bits are counted even while muted, and a half-built unit is dropped so unmuting starts
        // clean.
        if (muted) {
            accessUnit.reset();
            return;
        }
        if ((payload[0] & 0x1f) != 28) {
            accessUnit.write(START_CODE, 0, START_CODE.length);
            accessUnit.write(payload, 0, payload.length);
        } else {
            // A negative second byte means the FU-A start bit is set, so the NAL header is
            // rebuilt, e.g. indicator 0x7C with FU header 0x85 gives 0x65.
            if (payload[1] < 0) {
                accessUnit.write(START_CODE, 0, START_CODE.length);
                accessUnit.write((payload[0] & 0xe0) | (payload[1] & 0x1f));
            }
            accessUnit.write(payload, 2, payload.length - 2);
        }
        if (marker) {
            avcDecoder.decode(accessUnit.toByteArray());
            accessUnit.reset();
        }
    }
}
