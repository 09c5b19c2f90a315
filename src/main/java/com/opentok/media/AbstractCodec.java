/*
 * Decoders call the attached DecoderMonitor when output can be polled, so it must be attached
 * before decoding.
 */
package com.opentok.media;

public abstract class AbstractCodec {

    public interface DecoderMonitor { void onDecoderCanPoll(); }

    protected DecoderMonitor decoderMonitor;

    public void attachDecoderMonitor(DecoderMonitor decoderMonitor) { this.decoderMonitor = decoderMonitor; }
}
