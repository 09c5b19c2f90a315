package com.opentok.rtp.codec;

import com.opentok.media.avc.AvcDecoder;
import com.opentok.rtp.RtpConsumer;
import com.opentok.stat.SubscriberStatistics;

import java.io.ByteArrayOutputStream;

/** Rebuilds H.264 access units from single NAL unit and FU-A packets (RFC 6184), in Annex B form. */
public class AvcDepacketizer implements RtpConsumer {

    private static final byte[] START_CODE = {0, 0, 0, 1};
    private static final int FU_A = 28;

    private final ByteArrayOutputStream accessUnit = new ByteArrayOutputStream();
    private SubscriberStatistics networkSubscriber;
    private AvcDecoder avcDecoder;
    private volatile boolean muted;

    public SubscriberStatistics getNetworkSubscriber() {
        return networkSubscriber;
    }

    public void setNetworkSubscriber(SubscriberStatistics networkSubscriber) {
        this.networkSubscriber = networkSubscriber;
    }

    public void setAvcDecoder(AvcDecoder avcDecoder) {
        this.avcDecoder = avcDecoder;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void consumeRtpPacket(int sequenceNumber, boolean marker, byte[] payload) {
        networkSubscriber.didReceiveVideoBits(payload.length * 8);
        if (muted) {
            accessUnit.reset();
            return;
        }
        if ((payload[0] & 0x1f) != FU_A) {
            accessUnit.write(START_CODE, 0, 4);
            accessUnit.write(payload, 0, payload.length);
        } else {
            if ((payload[1] & 0x80) != 0) {
                // the first fragment: the NAL header is the indicator's NRI and the FU header's type
                accessUnit.write(START_CODE, 0, 4);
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
