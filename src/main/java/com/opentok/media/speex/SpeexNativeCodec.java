/*
 * Decodes 16 kHz mono wideband Speex frames, returning half the produced byte count as 16-bit
 * samples; corrupt data throws StreamCorruptedException, which AndroidAudioRenderer catches as an
 * IOException.
 */
package com.opentok.media.speex;

import org.xiph.speex.*;

import java.io.*;

public class SpeexNativeCodec {

    private static final int WIDEBAND = 1;

    private final SpeexDecoder decoder = new SpeexDecoder();

    public SpeexNativeCodec() { decoder.init(WIDEBAND, 16000, 1, false); }

    public short[] decode(byte[] frame) throws StreamCorruptedException {
        decoder.processData(frame, 0, frame.length);
        short[] pcm = new short[decoder.getProcessedDataByteSize() / 2];
        decoder.getProcessedData(pcm, 0);
        return pcm;
    }
}
