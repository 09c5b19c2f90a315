/*
 * Keeps exponential moving averages of audio and video bit rates and of rendered and dropped frame
 * rates. The did* methods add to per-window counts; a window rolls over lazily on the first call
 * after a second has passed, updating all four averages and telling the listener of changes.
 * Getters read the latest averages, and setters overwrite them directly.
 */
package com.opentok.stat;

public class SubscriberStatistics {

    public interface Listener {
        void onInAudioBitsChange(double inAudioBitsEMA);

        void onInVideoBitsChange(double inVideoBitsEMA);

        void onVideoRenderedFpsChange(double videoRenderedFpsEMA);

        void onVideoDroppedFpsChange(double videoDroppedFpsEMA);
    }

    private static final int AUDIO_BITS = 0, VIDEO_BITS = 1, RENDERED = 2, DROPPED = 3;
    private static final double ALPHA = 0.5;

    private final double[] counts = new double[4];
    private final double[] emas = new double[4];
    private long windowStart = System.currentTimeMillis();
    private int videoResolutionWidth;
    private int videoResolutionHeight;
    private Listener listener;

    public void setListener(Listener listener) { this.listener = listener; }

    public void didReceiveAudioBits(int bits) { count(AUDIO_BITS, bits); }

    public void didReceiveVideoBits(int bits) { count(VIDEO_BITS, bits); }

    public void didRenderFrame() { count(RENDERED, 1); }

    public void didDropFrame() { count(DROPPED, 1); }

    private synchronized void count(int index, int amount) {
        long now = System.currentTimeMillis();
        // Counts are divided by the real elapsed time, so a 2.5-second gap averages over 2.5
        // seconds; with no calls the averages never decay.
        double seconds = (now - windowStart) / 1000.0;
        if (seconds >= 1) {
            windowStart = now;
            for (int i = 0; i < emas.length; i++) {
                // With alpha 0.5 and a start of 0, 2000 bits in one second gives 1000, and another
                // 2000 the next second gives 1500.
                double ema = emas[i] + ALPHA * (counts[i] / seconds - emas[i]);
                counts[i] = 0;
                // The listener hears only changed values, on the calling thread while the lock is
                // held.
                if (ema != emas[i] && null != listener) {
                    tell(i, ema);
                }
                emas[i] = ema;
            }
        }
        // The amount that triggered the roll-over counts toward the new window.
        counts[index] += amount;
    }

    private void tell(int index, double ema) {
        switch (index) {
            case AUDIO_BITS: listener.onInAudioBitsChange(ema); break;
            case VIDEO_BITS: listener.onInVideoBitsChange(ema); break;
            case RENDERED: listener.onVideoRenderedFpsChange(ema); break;
            default: listener.onVideoDroppedFpsChange(ema);
        }
    }

    public double getInAudioBitsPerSecondEMA() { return emas[AUDIO_BITS]; }

    public void setInAudioBitsPerSecondEMA(double ema) { emas[AUDIO_BITS] = ema; }

    public double getInVideoBitsPerSecondEMA() { return emas[VIDEO_BITS]; }

    public void setInVideoBitsPerSecondEMA(double ema) { emas[VIDEO_BITS] = ema; }

    public double getVideoRenderedFpsEMA() { return emas[RENDERED]; }

    public void setVideoRenderedFpsEMA(double ema) { emas[RENDERED] = ema; }

    public double getVideoDroppedFpsEMA() { return emas[DROPPED]; }

    public void setVideoDroppedFpsEMA(double ema) { emas[DROPPED] = ema; }

    public int getVideoResolutionWidth() { return videoResolutionWidth; }

    public void setVideoResolutionWidth(int width) { videoResolutionWidth = width; }

    public int getVideoResolutionHeight() { return videoResolutionHeight; }

    public void setVideoResolutionHeight(int height) { videoResolutionHeight = height; }
}
