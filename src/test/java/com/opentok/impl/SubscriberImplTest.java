/*
 * Robolectric tests that subscribe a SubscriberImpl through a SessionImpl, record listener
 * callbacks in heard, and check the view, statistics and reports. The playback test runs a
 * MediaServer on loopback; the failure test runs none.
 */
package com.opentok.impl;

import static com.opentok.android.OpentokException.ErrorCode.*;
import static org.junit.Assert.*;

import android.view.*;

import com.opentok.android.*;
import com.opentok.stat.*;

import mediaserver.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SubscriberImplTest implements Subscriber.Listener {

    /**
     * Vector, so callbacks arriving on worker threads and reads from the test thread are
     * synchronized.
     */
    private final List<Object> heard = new Vector<Object>();
    private final SubscriberImpl subscriber = new SubscriberImpl(RuntimeEnvironment.getApplication(),
            new Stream("stream", System.currentTimeMillis() - 60000, true, true));

    public void onSubscriberConnected(Subscriber subscriber) { heard.add("connected"); }

    public void onSubscriberException(Subscriber subscriber, OpentokException exception) {
        heard.add(exception.getErrorCode());
    }

    private void subscribeAndHear(Object expected) throws InterruptedException {
        subscriber.setListener(this);
        new SessionImpl(new SessionImpl.SessionInfo("session", "localhost")).subscribe(subscriber);
        // Polls up to 20 times at 100 ms, giving an expected callback about two seconds to arrive.
        for (int i = 0; i < 20 && !heard.contains(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue(heard.contains(expected));
    }

    private void assertContainerGone() throws InterruptedException {
        View container = ((ViewGroup) subscriber.getView()).getChildAt(0);
        // The wait and looper idle let work posted to the main thread run before visibility is
        // read.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void failedConnectUnknownCodecAndDriverFailureReachTheListener() throws Exception {
        // No server listens, so the connection fails.
        subscribeAndHear(FailedToConnect);
        assertNull(subscriber.onDriverNeedsRtpConsumerForCodec("VP8"));
        subscriber.onDriverFailed();
        // Exact order: the VP8 request adds UnknownCodecType and the driver failure reports
        // FailedToConnect again.
        assertEquals(Arrays.asList(FailedToConnect, UnknownCodecType, FailedToConnect), heard);
        assertContainerGone();
    }

    @Test
    public void playsTheMediaServersStreamAndReportsQosUntilDestroyed() throws Exception {
        MediaServer server = new MediaServer(320, 240);
        subscribeAndHear("connected");
        // Over ten seconds lets several one-second statistics windows roll over.
        Thread.sleep(10500);
        SubscriberStatistics statistics = subscriber.getStatistics();
        assertEquals("320x240", statistics.getVideoResolutionWidth() + "x" + statistics.getVideoResolutionHeight());
        assertTrue(statistics.getInVideoBitsPerSecondEMA() > 0 && statistics.getInAudioBitsPerSecondEMA() > 0);
        // ten pictures a second, in FU-A fragments
        assertEquals(10, statistics.getVideoRenderedFpsEMA(), 1.5);
        // The logging endpoint must have seen the load-time event before a Qos report.
        assertTrue(server.received.toString().matches(".*action=loadSubscriberWidgetTime.*action=Qos.*"));
        subscriber.destroy();
        assertContainerGone();
        // END is recorded once the server's RTSP connection has ended.
        assertTrue(server.received.contains("END"));
        server.stop();
    }

    @Test
    public void unsubscribedVideoShowsTheUnderlay() {
        // Checked without idling the looper, so the visibility change must happen synchronously.
        View underlay = ((ViewGroup) subscriber.getView()).getChildAt(1);
        subscriber.setSubscribeToVideo(false);
        assertEquals(View.VISIBLE, underlay.getVisibility());
    }
}
