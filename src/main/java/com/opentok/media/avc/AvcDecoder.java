/*
 * H.264 decoder contract: decode takes one access unit, and pollDecoder hands back a decoded ARGB
 * picture or null.
 */
package com.opentok.media.avc;

import com.opentok.media.*;

public abstract class AvcDecoder extends AbstractCodec {

    public static class DecoderOutput {
        public int[] pixelData;
        public int width;
        public int height;
    }

    public abstract void decode(byte[] accessUnit);

    public abstract DecoderOutput pollDecoder();
}
