package com.opentok.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.os.*;
import android.view.*;

import com.opentok.android.*;
import com.opentok.media.*;
import com.opentok.media.speex.*;
import com.opentok.stat.*;

import mediaserver.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class SubscriberImplTest implements Subscriber.Listener {

    private final List<Object> heard = new CopyOnWriteArrayList<Object>();
    private final SubscriberImpl subscriber = new SubscriberImpl(RuntimeEnvironment.getApplication(),
            new Stream("stream", System.currentTimeMillis(), true, true));

    public void onSubscriberConnected(Subscriber subscriber) {
        heard.add("connected");
    }

    public void onSubscriberException(Subscriber subscriber, OpentokException exception) {
        heard.add(exception.getErrorCode());
    }

    {
        subscriber.setListener(this);
    }

    private void subscribeAndHear(Object expected) throws InterruptedException {
        new SessionImpl(new SessionImpl.SessionInfo("session", "localhost")).subscribe(subscriber);
        for (int i = 0; i < 50 && !heard.contains(expected); i++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList(expected), heard);
    }

    @Test
    public void connectWithoutMediaServerFailsToConnect() throws Exception {
        subscribeAndHear(OpentokException.ErrorCode.FailedToConnect);
    }

    // The stand-in's picture comes in FU-A fragments, so its resolution shows that they were rebuilt.
    @Test
    public void playsTheMediaServersStreamAndReportsQosUntilDestroyed() throws Exception {
        MediaServer server = new MediaServer(320, 240);
        server.start();
        try {
            subscribeAndHear("connected");
            Thread.sleep(10500);
            SubscriberStatistics statistics = subscriber.getStatistics();
            assertEquals("320x240", statistics.getVideoResolutionWidth() + "x" + statistics.getVideoResolutionHeight());
            assertTrue(statistics.getInVideoBitsPerSecondEMA() > 0 && statistics.getInAudioBitsPerSecondEMA() > 0);
            assertTrue(server.received.toString().matches(".*action=loadSubscriberWidgetTime.*action=Qos.*"));
            subscriber.destroy();
            assertContainerGone();
            assertTrue(server.received.contains("END"));
        } finally {
            server.stop();
        }
    }

    private void assertContainerGone() throws InterruptedException {
        View container = ((ViewGroup) subscriber.getView()).getChildAt(0);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void driverFailureFailsToConnectAndTearsDown() throws Exception {
        subscriber.onDriverFailed();
        assertEquals(Arrays.asList(OpentokException.ErrorCode.FailedToConnect), heard);
        assertContainerGone();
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
        subscriber.setSubscribeToVideo(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, underlay.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        subscriber.setSubscribeToVideo(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, underlay.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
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
