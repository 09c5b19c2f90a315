/*
 * Decodes Speex frames and plays the PCM through an AudioTrack, optionally reordering frames in a
 * small jitter buffer keyed by RTP sequence number. Callers configure the format and codec, then
 * start, then render; rendering before start or setCodec fails on a null field.
 */
package com.opentok.media;

import android.media.*;

import com.opentok.media.speex.*;

import java.io.*;
import java.util.*;

public class AndroidAudioRenderer {

    private static final int JITTER_BUFFER_FRAMES = 3;

    // sequence numbers wrap at 16 bits
    private final TreeMap<Integer, byte[]> jitterBuffer = new TreeMap<Integer, byte[]>(new Comparator<Integer>() {
        // Wrap-aware order: compare(2, 65535) casts -65533 to short, giving 3, so 2 sorts after
        // 65535.
        public int compare(Integer a, Integer b) { return (short) (a - b); }
    });
    private Integer lastPlayed;
    private boolean useJitterBuffer;
    private int sampleRate;
    private int channelConfig;
    private int encoding;
    private SpeexNativeCodec codec;
    private AudioTrack audioTrack;

    public void setUseJitterBuffer(boolean useJitterBuffer) { this.useJitterBuffer = useJitterBuffer; }

    public void configureInputFormat(int sampleRate, int channels, int bitsPerSample) {
        this.sampleRate = sampleRate;
        channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        encoding = bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
    }

    public void setCodec(SpeexNativeCodec codec) { this.codec = codec; }

    public void start() {
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, channelConfig, encoding,
                AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding), AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    public synchronized void render(byte[] frame, int sequenceNumber) {
        if (!useJitterBuffer) {
            play(frame);
        } else if (null == lastPlayed || jitterBuffer.comparator().compare(sequenceNumber, lastPlayed) > 0) {
            jitterBuffer.put(sequenceNumber, frame);
            // At most three frames wait, and each arrival beyond that releases the oldest, so
            // three frames of delay absorb reordering.
            while (jitterBuffer.size() > JITTER_BUFFER_FRAMES) {
                Map.Entry<Integer, byte[]> oldest = jitterBuffer.pollFirstEntry();
                lastPlayed = oldest.getKey();
                play(oldest.getValue());
            }
        }
    }

    private void play(byte[] frame) {
        try {
            short[] pcm = codec.decode(frame);
            audioTrack.write(pcm, 0, pcm.length);
        } catch (IOException e) {
            // a corrupt frame is skipped
        }
    }
}
