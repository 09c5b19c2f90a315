package com.opentok.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.opentok.android.OpentokException;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.media.AndroidAudioRenderer;
import com.opentok.media.avc.AvcDecoder;
import com.opentok.media.speex.SpeexNativeCodec;
import com.opentok.rtp.codec.AvcDepacketizer;
import com.opentok.stat.SubscriberStatistics;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubscriberImplTest {

    private final List<Object> heard = new CopyOnWriteArrayList<Object>();

    private final SubscriberImpl subscriber = new SubscriberImpl(RuntimeEnvironment.getApplication(),
            new Stream("stream", System.currentTimeMillis(), true, true));

    {
        subscriber.setListener(new Subscriber.Listener() {
            public void onSubscriberConnected(Subscriber subscriber) {
                heard.add("connected");
            }

            public void onSubscriberException(Subscriber subscriber, OpentokException exception) {
                heard.add(exception.getErrorCode());
            }
        });
    }

    private static void await(List<?> list, Object expected) throws InterruptedException {
        for (int i = 0; i < 100 && !list.contains(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue(expected + " not in " + list, list.contains(expected));
    }

    private void subscribe() {
        new SessionImpl(new SessionImpl.SessionInfo("session", "localhost")).subscribe(subscriber);
    }

    @Test
    public void connectWithoutMediaServerFailsToConnect() throws Exception {
        subscribe();
        await(heard, OpentokException.ErrorCode.FailedToConnect);
    }

    @Test
    public void playsTheMediaServersStreamUntilDestroyed() throws Exception {
        MediaServer server = new MediaServer(320, 240);
        server.start();
        try {
            subscribe();
            await(heard, "connected");
            Thread.sleep(2500);
            SubscriberStatistics statistics = subscriber.getStatistics();
            assertEquals(320 * 240, statistics.getVideoResolutionWidth() * statistics.getVideoResolutionHeight());
            assertTrue(statistics.getInVideoBitsPerSecondEMA() > 0 && statistics.getInAudioBitsPerSecondEMA() > 0);
            assertTrue(server.received.toString().contains("action=loadSubscriberWidgetTime"));

            View container = ((ViewGroup) subscriber.getView()).getChildAt(0);
            subscriber.destroy();
            await(server.received, "END");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, container.getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unknownCodecGivesNoConsumer() {
        assertNull(subscriber.onDriverNeedsRtpConsumerForCodec("VP8"));
        assertEquals(Arrays.asList(OpentokException.ErrorCode.UnknownCodecType), heard);
    }

    @Test
    public void unsubscribedVideoShowsUnderlayAndLoading() {
        ViewGroup view = (ViewGroup) subscriber.getView();
        View underlay = view.getChildAt(1);
        View loading = ((ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(1)).getChildAt(0);
        assertEquals(View.INVISIBLE, underlay.getVisibility());
        subscriber.setSubscribeToVideo(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, loading.getVisibility());

        subscriber.setSubscribeToVideo(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, underlay.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
    }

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
        SubscriberStatistics track = new SubscriberStatistics();
        track.setNetworkSubscriberListener(subscriber);
        subscriber.getStatistics().setInVideoBitsPerSecondEMA(5);
        track.didReceiveAudioBits(8000);
        Thread.sleep(1000);
        assertEquals(0, subscriber.getStatistics().getInAudioBitsPerSecondEMA(), 0);
        track.didRenderFrame();
        double audio = subscriber.getStatistics().getInAudioBitsPerSecondEMA();
        assertTrue(audio > 3000 && audio <= 4000);
        assertEquals(5, subscriber.getStatistics().getInVideoBitsPerSecondEMA(), 0);
    }
}
