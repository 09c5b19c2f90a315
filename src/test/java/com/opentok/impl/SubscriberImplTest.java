package com.opentok.impl;

import static com.opentok.android.OpentokException.ErrorCode.*;
import static org.junit.Assert.*;

import android.view.*;

import com.opentok.android.*;
import com.opentok.media.*;
import com.opentok.media.speex.*;
import com.opentok.stat.*;

import mediaserver.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SubscriberImplTest implements Subscriber.Listener {

    private final List<Object> heard = new Vector<Object>();
    private final SubscriberImpl subscriber = new SubscriberImpl(RuntimeEnvironment.getApplication(),
            new Stream("stream", System.currentTimeMillis(), true, true));

    public void onSubscriberConnected(Subscriber subscriber) { heard.add("connected"); }

    public void onSubscriberException(Subscriber subscriber, OpentokException exception) {
        heard.add(exception.getErrorCode());
    }

    private void subscribeAndHear(Object expected) throws InterruptedException {
        subscriber.setListener(this);
        new SessionImpl(new SessionImpl.SessionInfo("session", "localhost")).subscribe(subscriber);
        for (int i = 0; i < 50 && !heard.contains(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue(heard.contains(expected));
    }

    private void assertContainerGone() throws InterruptedException {
        View container = ((ViewGroup) subscriber.getView()).getChildAt(0);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void failedConnectUnknownCodecAndDriverFailureReachTheListener() throws Exception {
        subscribeAndHear(FailedToConnect);
        assertNull(subscriber.onDriverNeedsRtpConsumerForCodec("VP8"));
        subscriber.onDriverFailed();
        assertEquals(Arrays.asList(FailedToConnect, UnknownCodecType, FailedToConnect), heard);
        assertContainerGone();
    }

    @Test
    public void playsTheMediaServersStreamAndReportsQosUntilDestroyed() throws Exception {
        MediaServer server = new MediaServer(320, 240);
        subscribeAndHear("connected");
        Thread.sleep(10500);
        SubscriberStatistics statistics = subscriber.getStatistics();
        assertEquals("320x240", statistics.getVideoResolutionWidth() + "x" + statistics.getVideoResolutionHeight());
        assertTrue(statistics.getInVideoBitsPerSecondEMA() > 0 && statistics.getInAudioBitsPerSecondEMA() > 0);
        // ten pictures a second, each in FU-A fragments, folded into the EMA
        assertEquals(10, statistics.getVideoRenderedFpsEMA(), 1.5);
        assertTrue(server.received.toString().matches(".*action=loadSubscriberWidgetTime.*action=Qos.*"));
        subscriber.destroy();
        assertContainerGone();
        assertTrue(server.received.contains("END"));
        server.stop();
    }

    @Test
    public void unsubscribedVideoShowsUnderlayAndLoading() {
        ViewGroup view = (ViewGroup) subscriber.getView();
        View underlay = view.getChildAt(1);
        View loading = ((ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(1)).getChildAt(0);
        subscriber.setSubscribeToVideo(false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, underlay.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        subscriber.setSubscribeToVideo(true);
        ShadowLooper.idleMainLooper();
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
}
