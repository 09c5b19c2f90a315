package com.opentok.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.opentok.android.OpentokException;
import com.opentok.android.OpentokException.ErrorCode;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.stat.SubscriberStatistics;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubscriberImplTest {

    // "connected" and the error codes the listener hears
    private final List<Object> heard = new CopyOnWriteArrayList<Object>();

    private SubscriberImpl subscriber() {
        SubscriberImpl subscriber = new SubscriberImpl(RuntimeEnvironment.getApplication(),
                new Stream("stream", System.currentTimeMillis(), true, true));
        subscriber.setListener(new Subscriber.Listener() {
            public void onSubscriberConnected(Subscriber subscriber) {
                heard.add("connected");
            }

            public void onSubscriberException(Subscriber subscriber, OpentokException exception) {
                heard.add(exception.getErrorCode());
            }
        });
        return subscriber;
    }

    private SubscriberImpl subscribe() {
        SubscriberImpl subscriber = subscriber();
        new SessionImpl(new SessionImpl.SessionInfo("session", "localhost")).subscribe(subscriber);
        return subscriber;
    }

    private static void await(List<?> list, Object expected) throws InterruptedException {
        for (int i = 0; i < 100 && !list.contains(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue(expected + " not in " + list, list.contains(expected));
    }

    @Test
    public void connectWithoutMediaServerFailsToConnect() throws Exception {
        subscribe();
        await(heard, ErrorCode.FailedToConnect);
    }

    @Test
    public void playsTheMediaServersStreamUntilDestroyed() throws Exception {
        MediaServer server = new MediaServer(320, 240);
        server.start();
        try {
            SubscriberImpl subscriber = subscribe();
            await(heard, "connected");
            SubscriberStatistics statistics = subscriber.getStatistics();
            for (int i = 0; i < 50 && statistics.getInVideoBitsPerSecondEMA() * statistics.getInAudioBitsPerSecondEMA() == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(320, statistics.getVideoResolutionWidth());
            assertEquals(240, statistics.getVideoResolutionHeight());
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
        assertNull(subscriber().onDriverNeedsRtpConsumerForCodec("VP8"));
        assertEquals(ErrorCode.UnknownCodecType, heard.get(0));
    }

    @Test
    public void unsubscribedVideoShowsUnderlayAndLoading() {
        SubscriberImpl subscriber = subscriber();
        ViewGroup view = (ViewGroup) subscriber.getView();
        View underlay = view.getChildAt(1);
        View loading = ((ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(1)).getChildAt(0);
        assertEquals(View.INVISIBLE, underlay.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());

        subscriber.setSubscribeToVideo(false);
        subscriber.setSubscribeToVideo(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, underlay.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());

        subscriber.setSubscribeToVideo(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, underlay.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
    }
}
