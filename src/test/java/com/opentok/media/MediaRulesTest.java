package com.opentok.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.opentok.media.avc.AvcDecoder;
import com.opentok.media.speex.SpeexNativeCodec;
import com.opentok.rtp.codec.AvcDepacketizer;
import com.opentok.stat.SubscriberStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    private final List<Object> heard = new ArrayList<Object>();

    @Test
    public void fuAFragmentsAreRebuiltIntoOneAccessUnit() {
        AvcDepacketizer depacketizer = new AvcDepacketizer();
        depacketizer.setNetworkSubscriber(new SubscriberStatistics());
        depacketizer.setAvcDecoder(new AvcDecoder() {
            public void decode(byte[] accessUnit) {
                heard.add(accessUnit);
            }

            public DecoderOutput pollDecoder() {
                return null;
            }
        });
        depacketizer.consumeRtpPacket(1, false, new byte[] {0x67, 1});
        depacketizer.consumeRtpPacket(2, false, new byte[] {0x7c, (byte) 0x85, 2});
        depacketizer.consumeRtpPacket(3, false, new byte[] {0x7c, 0x05, 3});
        assertTrue(heard.isEmpty());
        depacketizer.consumeRtpPacket(4, true, new byte[] {0x7c, 0x45, 4});
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x65, 2, 3, 4}, (byte[]) heard.get(0));
    }

    @Test
    public void jitterBufferPlaysInOrderAcrossTheWrapAndDropsLateFrames() {
        AndroidAudioRenderer renderer = new AndroidAudioRenderer();
        renderer.setUseJitterBuffer(true);
        renderer.configureInputFormat(16000, 1, 16);
        renderer.setCodec(new SpeexNativeCodec() {
            public short[] decode(byte[] frame) {
                heard.add(frame[0]);
                return new short[0];
            }
        });
        renderer.start();
        for (int sequence : new int[] {65534, 1, 65535, 0, 2, 65533, 3}) {
            renderer.render(new byte[] {(byte) sequence}, sequence);
        }
        assertEquals(Arrays.<Object>asList((byte) -2, (byte) -1, (byte) 0), heard);
    }

    @Test
    public void statisticsFoldEachWindowIntoTheAverageAndTellOnlyChanges() throws Exception {
        SubscriberStatistics statistics = new SubscriberStatistics();
        statistics.setNetworkSubscriberListener(new SubscriberStatistics.Listener() {
            public void onInAudioBitsChange(double inAudioBitsEMA) {
                heard.add("audio");
            }

            public void onInVideoBitsChange(double inVideoBitsEMA) {
                heard.add("video");
            }

            public void onVideoRenderedFpsChange(double videoRenderedFpsEMA) {
                heard.add("rendered");
            }

            public void onVideoDroppedFpsChange(double videoDroppedFpsEMA) {
                heard.add("dropped");
            }
        });
        statistics.didReceiveAudioBits(8000);
        statistics.didRenderFrame();
        Thread.sleep(1000);
        assertTrue(heard.isEmpty());
        statistics.didDropFrame();
        assertEquals(Arrays.<Object>asList("audio", "rendered"), heard);
        assertTrue(statistics.getInAudioBitsPerSecondEMA() > 3000 && statistics.getInAudioBitsPerSecondEMA() <= 4000);
    }
}
