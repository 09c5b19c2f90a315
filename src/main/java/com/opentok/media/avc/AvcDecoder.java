package com.opentok.media.avc;

import com.opentok.media.*;

public abstract class AvcDecoder extends AbstractCodec {

    public static class DecoderOutput {
        public final int[] pixelData;
        public final int width;
        public final int height;

        public DecoderOutput(int[] pixelData, int width, int height) {
            this.pixelData = pixelData;
            this.width = width;
            this.height = height;
        }
    }

    public abstract void decode(byte[] accessUnit);

    public abstract DecoderOutput pollDecoder();
}
