package com.opentok.impl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.opentok.android.OpentokException;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.stat.SubscriberStatistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The app's part, against a running media server: mvn test -Dtest=SubscriberExample
@RunWith(RobolectricTestRunner.class)
public class SubscriberExample {

    @Test
    public void run() throws Exception {
        SubscriberImpl subscriber = new SubscriberImpl(RuntimeEnvironment.getApplication(),
                new Stream("stream", System.currentTimeMillis(), true, true));
        subscriber.setListener(new Subscriber.Listener() {
            public void onSubscriberConnected(Subscriber subscriber) {
                System.out.println("connected");
            }

            public void onSubscriberException(Subscriber subscriber, OpentokException exception) {
                System.out.println("error: " + exception.getMessage());
            }
        });
        String host = System.getProperty("media.host", "localhost");
        new SessionImpl(new SessionImpl.SessionInfo("session", host)).subscribe(subscriber);
        for (int second = 1; second <= 15; second++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            if (second % 5 == 0) {
                subscriber.setSubscribeToVideo(second != 5);
            }
            SubscriberStatistics s = subscriber.getStatistics();
            System.out.printf("%ds: video %s %dx%d, audio %.0f b/s, video %.0f b/s, %.1f fps, %.1f dropped%n", second,
                    subscriber.getSubscribeToVideo() ? "on" : "off", s.getVideoResolutionWidth(), s.getVideoResolutionHeight(),
                    s.getInAudioBitsPerSecondEMA(), s.getInVideoBitsPerSecondEMA(), s.getVideoRenderedFpsEMA(), s.getVideoDroppedFpsEMA());
        }
        subscriber.destroy();
        Thread.sleep(500);
    }
}
