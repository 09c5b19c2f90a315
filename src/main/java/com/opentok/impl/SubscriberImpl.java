/*
 * Subscribes to one remote stream and shows it. The constructor builds the view tree: an
 * aspect-ratio layout wraps a container that holds the video surface and an overlay, and an audio
 * underlay sits beside it. setSession must run before connect, because connect calls the RTSP
 * driver that setSession creates. The driver calls back here to get one RTP consumer per codec:
 * H264 runs through a depacketizer and software decoder to a surface renderer, and Speex runs
 * through a depacketizer to an audio renderer. Each depacketizer keeps its own statistics, and
 * their EMA changes are copied into the subscriber-level statistics. View changes are posted to
 * the main loop, while connecting, teardown and QoS reports run on worker executors.
 */
package com.opentok.impl;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.opentok.android.OpentokException;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.client.FeatureCheck;
import com.opentok.clientevents.ClientLogger;
import com.opentok.media.AbstractCodec;
import com.opentok.media.AndroidAudioRenderer;
import com.opentok.media.AndroidSurfaceRenderer;
import com.opentok.media.avc.AvcDecoder;
import com.opentok.media.avc.AvcSoftDecoder;
import com.opentok.media.speex.SpeexNativeCodec;
import com.opentok.rtp.RtpConsumer;
import com.opentok.rtp.codec.AvcDepacketizer;
import com.opentok.rtp.codec.SpeexDepacketizer;
import com.opentok.rtsp.RtspClientDriver;
import com.opentok.runtime.Workers;
import com.opentok.stat.SubscriberStatistics;
import com.opentok.view.AspectRatioLayout;
import com.opentok.view.OverlayView;
import com.opentok.view.UnderlayView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import tokbox.org.slf4j.Logger;
import tokbox.org.slf4j.LoggerFactory;

public class SubscriberImpl extends Subscriber implements RtspClientDriver.Listener, ClientLogger.Reportable,
        SubscriberStatistics.Listener {

    private static Logger logger = LoggerFactory.getLogger("opentok-subscriber");

    private SurfaceView videoView;

    private UnderlayView audioUnderlayView;

    private Context context;

    private OverlayView overlayView;

    private SubscriberStatistics statistics;

    private RelativeLayout subscriberVideoContainer;

    private boolean subscribeToVideo;

    private boolean subscribeToAudio;

    private AspectRatioLayout subscriberView;

    private AvcDepacketizer avcDepacketizer;

    private SpeexDepacketizer speexDepacketizer;

    /**
     * Set when streaming starts, and getUptimeMillis measures from it.
     */
    private long startTime;

    /**
     * Set once in the constructor, so the load-time report covers everything from construction up
     * to the first streaming callback.
     */
    private long constructorTime;

    // QoS reports are sent on a timer, started once streaming has begun
    private ScheduledFuture<?> qosSenderFutureFirst;
    private ScheduledFuture<?> qosSenderFuturePeriodic;
    private QosSender qosSender;

    public SubscriberImpl(Context context, Stream stream) {
        super(stream);
        this.context = context;
        avcDepacketizer = new AvcDepacketizer();
        statistics = new SubscriberStatistics();
        statistics.setListener(this);
        constructorTime = System.currentTimeMillis();

        subscriberVideoContainer =  new RelativeLayout(this.context);
        subscriberVideoContainer.setLayoutParams(new RelativeLayout.LayoutParams(100, 100));

        // The subscriber-level statistics live in this layout, which getView returns. The 100x100
        // and 400x400 sizes are only the starting layout params.
        subscriberView = new AspectRatioLayout(this.context, subscriberVideoContainer, 4.0/3.0);
        ViewGroup.LayoutParams aspectLayoutParams = new ViewGroup.LayoutParams(400, 400);
        subscriberView.setLayoutParams(aspectLayoutParams);

        videoView = new SurfaceView(this.context);
        // Center the surface view
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(relativeLayoutParams);

        subscriberVideoContainer.addView(videoView);

        // Stays invisible while video is subscribed, and setSubscribeToVideo shows it when video
        // is turned off.
        audioUnderlayView = new UnderlayView(context, subscriberView);
        subscriberView.addView(audioUnderlayView);
        audioUnderlayView.setVisibility(View.INVISIBLE);

        overlayView = new OverlayView(this.context);
        subscriberVideoContainer.addView(overlayView);
        // The loading view stays up until onDriverStreamingStarted hides it, or until
        // setSubscribeToVideo(false) shows it again.
        overlayView.showLoadingView(true);

        // These flags start from the stream's own tracks and decide whether
        // onDriverNeedsRtpConsumerForCodec builds a consumer for each codec.
        subscribeToVideo = stream.hasVideo();
        subscribeToAudio = stream.hasAudio();
    }

    public void connect() {
        long now = System.currentTimeMillis();
        long since = now - stream.getCreationTime();
        // The connect is delayed until the stream is at least 3000 ms old. For example, a stream
        // created 1200 ms ago waits 1800 ms, and one created 5000 ms ago connects at once. If the
        // creation time is later than now, since is negative, and the min below caps the wait at
        // 3000 ms.
        long delay = Math.max(0, 3000 - since);
        // wait at most 3 seconds before connecting
        delay = Math.min(delay, 3000);

        Workers.getScheduledExecutorService().schedule(new Runnable() {
            public void run() {
                try {
                    // This uses the driver built by setSession. The call runs on the scheduler
                    // thread, so listener callbacks for the failure come from that thread.
                    rtspClientDriver.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The IOException is kept as the cause of a FailedToConnect error, so the
                    // listener can still see the socket-level reason.
                    OpentokException oe =  new OpentokException(OpentokException.Domain.SubscriberErrorDomain,
                            OpentokException.ErrorCode.FailedToConnect);
                    oe.initCause(e);
                    listener.onSubscriberException(SubscriberImpl.this, oe);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void destroy() {
        Workers.getExecutorService().submit(new Runnable() {
            public void run() {
                // The null check makes a second destroy skip the network teardown. The order
                // matters: report the unload, stop the QoS timers, tell the session before the
                // driver closes, then detach this listener so no further driver callbacks arrive.
                if (null != rtspClientDriver) {
                    ClientLogger.sendClientEvent(ClientLogger.generateComponentUnloadedReport(SubscriberImpl.this));
                    stopClientQos();

                    session.subscriberWillClose(SubscriberImpl.this);
                    rtspClientDriver.close();
                    rtspClientDriver.setDriverListener(null);

                    session = null;
                    rtspClientDriver = null;
                }
            }
        });

        //on main thread
        Workers.submitToMainLoop(new Runnable() {
            public void run() {
                // View teardown runs on the main thread. Nulling the container makes later calls
                // skip this block.
                if(null != subscriberVideoContainer) {
                    ViewParent parent = subscriberVideoContainer.getParent();
                    subscriberVideoContainer.setVisibility(View.GONE);
                    // layout will null pointer if parent is null
                    if(null != parent){
                        parent.requestLayout();
                    }
                    subscriberVideoContainer = null;
                }
            }
        });
    }

    // Reportable interface.
    public String getInstanceId() {
        return instanceId;
    }

    public void setSession(SessionImpl session) {
        this.session = session;

        // A new driver is built on each call, pointed at the session's media server on the fixed
        // port 1935, with this subscriber as its listener.
        RtspClientDriver rtspClientDriver = new RtspClientDriver();
        rtspClientDriver.setMode(RtspClientDriver.Mode.Subscriber);

        rtspClientDriver.setHost(session.getSessionInfo().mediaServerHostname);
        rtspClientDriver.setPort(1935);

        rtspClientDriver.setStream(stream);
        rtspClientDriver.setSession(session);
        rtspClientDriver.setDriverListener(this);

        this.rtspClientDriver = rtspClientDriver;
    }

    public SessionImpl getSessionImpl() {
        return session;
    }

    public RtspClientDriver getRtspClientDriver() {
        return rtspClientDriver;
    }

    /**
     * Wall-clock milliseconds since startTime.
     */
    public long getUptimeMillis() {
        long now = System.currentTimeMillis();
        return now - startTime;
    }

    // RtspClientDriver.Listener
    public void onDriverStreamingStarted() {
        // The loading view is hidden on the main loop while the timing continues on the calling
        // thread. For example, construction at 1000 ms and streaming at 3500 ms report a
        // loadTimeSubscriber of 2500. QoS starts and the loaded report goes out before the
        // listener hears onSubscriberConnected.
        Workers.submitToMainLoop(new Runnable() {
            public void run() {
                overlayView.showLoadingView(false);
                overlayView.setVisibility(View.VISIBLE);
            }
        });
        startTime = System.currentTimeMillis();

        long loadSubscriberTime = (startTime - constructorTime);
        Map<String, String> report = new HashMap<String, String>();
        report.put("loadTimeSubscriber", String.valueOf(loadSubscriberTime));
        ClientLogger.sendClientEvent(ClientLogger.generateClientEventReport("loadSubscriberWidgetTime", this, report));
        logger.trace("time to load subscriber widget " + loadSubscriberTime);

        // start Qos
        startClientQos();
        ClientLogger.sendClientEvent(ClientLogger.generateComponentLoadedReport(this));

        listener.onSubscriberConnected(this);
        Workers.submitToMainLoop(new Runnable() {
            public void run() {
                subscriberView.assertAspectRatio();
            }
        });
    }

    public void onDriverFailedTrackResolution() {
        // Reported in the session error domain, and only when a listener is set.
        if (null != listener) {
            listener.onSubscriberException(this, new OpentokException(OpentokException.Domain.SessionErrorDomain,
                    OpentokException.ErrorCode.FailedTrackMedia));
        }
    }

    private void startClientQos() {
        // One QosSender is reused by both schedules. Reports go out at 10 s, then at 30, 60, 90 s
        // and so on after streaming starts. Each call stores new futures in the fields.
        if(null == qosSender) {
            qosSender = new QosSender();
        }
        // send a qos message once after 10 seconds
        qosSenderFutureFirst = Workers.getScheduledExecutorService().schedule(qosSender, 10, TimeUnit.SECONDS);
        // send a qos heartbeat every 30 seconds thereafter
        qosSenderFuturePeriodic = Workers.getScheduledExecutorService().scheduleAtFixedRate(qosSender, 30, 30, TimeUnit.SECONDS);
    }

    private void stopClientQos() {
        // The null checks cover a destroy that comes before streaming ever started. cancel(true)
        // also interrupts a report that is running.
        if(null != qosSenderFutureFirst) {
            qosSenderFutureFirst.cancel(true);
        }

        if(null != qosSenderFuturePeriodic) {
            qosSenderFuturePeriodic.cancel(true);
        }
    }


    /**
     * Builds a QoS report from this subscriber as a Reportable, logs it at verbose level and sends
     * it.
     */
    private class QosSender implements Runnable {
        public void run() {
            Map<String, String> report = ClientLogger.generateQosReport(SubscriberImpl.this);

            Log.v("opentok-subscriber",String.format("subscriber qos report: %s", report));

            ClientLogger.sendQoS(report);
        }
    }

    // RtspClientDriver.Listener
    public String getStreamId() {
        return stream.getStreamId();
    }

    // RtspClientDriver.Listener
    public String getMediaHostname() {
        return this.rtspClientDriver.getHost();
    }

    // RtspClientDriver.Listener
    public RtpConsumer onDriverNeedsRtpConsumerForCodec(String codecName) {
        // A video consumer is built when video is subscribed or placeholder tracks are allowed. In
        // the second case it starts muted, because setMuted(!getSubscribeToVideo()) is applied
        // below.
        if (codecName.equals("H264") && (FeatureCheck.allowPlaceholderTracks() || getSubscribeToVideo())) {
            // This replaces the constructor's depacketizer. Its own statistics feed EMA changes
            // back through this listener into this subscriber's statistics.
            avcDepacketizer = new AvcDepacketizer();
            avcDepacketizer.setStatistics(new SubscriberStatistics());
            avcDepacketizer.getStatistics().setListener(this);
            final AvcSoftDecoder decoder = new AvcSoftDecoder();
            final AndroidSurfaceRenderer renderer = new AndroidSurfaceRenderer(videoView.getHolder());
            // After each poll, a null output counts as a dropped frame. Otherwise the frame is
            // drawn, its size goes into the subscriber-level statistics, and a rendered frame goes
            // into the depacketizer's own statistics, whose EMA reaches this subscriber through
            // onVideoRenderedFpsChange.
            decoder.attachDecoderMonitor(new AbstractCodec.DecoderMonitor() {
                public void onDecoderCanPoll() {
                    AvcDecoder.DecoderOutput decoderOutput = decoder.pollDecoder();
                    if (null != decoderOutput) {
                        renderer.drawPixels(decoderOutput.pixelData, decoderOutput.width, decoderOutput.height);
                        statistics.setVideoResolutionHeight(decoderOutput.height);
                        statistics.setVideoResolutionWidth(decoderOutput.width);
                        avcDepacketizer.getStatistics().didRenderFrame();
                    } else {
                        avcDepacketizer.getStatistics().didDropFrame();
                    }
                }

            });
            avcDepacketizer.setAvcDecoder(decoder);

            avcDepacketizer.setMuted(!getSubscribeToVideo());
            return avcDepacketizer;
        } else if (codecName.equals("SPEEX") && (FeatureCheck.allowPlaceholderTracks() || getSubscribeToAudio())) {
            // The depacketizer is kept in a field so that a later setSubscribeToAudio can mute or
            // unmute it.
            AudioPipeline audioPipeline = new AudioPipeline(this);
            speexDepacketizer = audioPipeline.speexDepacketizer;
            speexDepacketizer.setMuted(!getSubscribeToAudio());
            return audioPipeline.getRtpConsumer();
        } else {
            // This branch takes any codec other than H264 or SPEEX. It also takes a known codec
            // whose track is neither subscribed nor allowed as a placeholder, for example H264
            // with video off and placeholders disallowed. Both are reported as UnknownCodecType,
            // and null is returned so the driver gets no consumer.
            listener.onSubscriberException(this,
                    new OpentokException(OpentokException.Domain.SubscriberErrorDomain,
                            OpentokException.ErrorCode.UnknownCodecType));
            return null;
        }
    }

    /**
     * Wires the Speex decoder into a jitter-buffered audio renderer configured with input format
     * (16000, 1, 16). The renderer is started before the depacketizer is attached, and the
     * subscriber is used only as the statistics listener.
     */
    private static class AudioPipeline {

        private SpeexDepacketizer speexDepacketizer;

        public AudioPipeline(SubscriberImpl subscriber) {
            AndroidAudioRenderer renderer = new AndroidAudioRenderer();
            renderer.setUseJitterBuffer(true);
            renderer.configureInputFormat(16000, 1, 16);

            SpeexNativeCodec decoder = new SpeexNativeCodec();
            renderer.setCodec(decoder);

            renderer.start();

            speexDepacketizer = new SpeexDepacketizer();
            speexDepacketizer.setStatistics(new SubscriberStatistics());
            speexDepacketizer.setRenderer(renderer);
            speexDepacketizer.getStatistics().setListener(subscriber);
        }

        public RtpConsumer getRtpConsumer() {
            return speexDepacketizer;
        }
    }

    // RtspClientDriver.Listener
    public void onDriverFailed() {
        // The failure goes to the listener first; destroy then tears down the driver on a worker
        // and the views on the main loop.
        listener.onSubscriberException(SubscriberImpl.this,
                new OpentokException(OpentokException.Domain.SubscriberErrorDomain,
                        OpentokException.ErrorCode.FailedToConnect));
        destroy();
    }

    public String getWidgetType() {
        return "Subscriber";
    }

    // SubscriberStatistics.Listener
    public void onInAudioBitsChange(double inAudioBitsEMA) {
        // This and the next three callbacks copy each EMA from a depacketizer's statistics into
        // the subscriber-level statistics that getStatistics returns.
        statistics.setInAudioBitsPerSecondEMA(inAudioBitsEMA);
    }

    public void onInVideoBitsChange(double inVideoBitsEMA) {
        statistics.setInVideoBitsPerSecondEMA(inVideoBitsEMA);
    }

    public void onVideoRenderedFpsChange(double videoRenderedFpsEMA) {
        statistics.setVideoRenderedFpsEMA(videoRenderedFpsEMA);
    }

    public void onVideoDroppedFpsChange(double videoDroppedFpsEMA) {
        statistics.setVideoDroppedFpsEMA(videoDroppedFpsEMA);
    }

    // API Method
    public SubscriberStatistics getStatistics() {
        return statistics;
    }

    @Override
    public View getView() {
        return subscriberView;
    }

    // API method
    @Override
    public boolean getSubscribeToAudio() {
        return subscribeToAudio;
    }

    // API method
    @Override
    public boolean getSubscribeToVideo() {
        return subscribeToVideo;
    }

    @Override
    public void setSubscribeToAudio(boolean subscribeToAudio) {
        // Only a depacketizer that already exists is muted. Before one exists, the flag decides
        // how the consumer is built in onDriverNeedsRtpConsumerForCodec.
        this.subscribeToAudio = subscribeToAudio;
        if(null != speexDepacketizer) {
            speexDepacketizer.setMuted(!subscribeToAudio);
        }
    }

    @Override
    public void setSubscribeToVideo(final boolean subscribeToVideo) {
        // Mutes the current video depacketizer, shows the loading overlay on the main loop while
        // video is off, and switches the audio underlay: visible when video is off, invisible when
        // it is on. The underlay's visibility is set on the calling thread.
        this.subscribeToVideo = subscribeToVideo;
        if(null != avcDepacketizer) {
            avcDepacketizer.setMuted(!subscribeToVideo);
        }
        Workers.submitToMainLoop(new Runnable() {
            public void run() {
                overlayView.showLoadingView(!subscribeToVideo);
            }
        });

        if (!subscribeToVideo) {
            audioUnderlayView.setVisibility(View.VISIBLE);
        } else {
            audioUnderlayView.setVisibility(View.INVISIBLE);
        }
    }
}
