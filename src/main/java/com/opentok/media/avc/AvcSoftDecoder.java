package com.opentok.media.avc;

import org.jcodec.codecs.h264.*;
import org.jcodec.common.model.*;
import org.jcodec.scale.*;

import java.nio.*;
import java.util.concurrent.*;

public class AvcSoftDecoder extends AvcDecoder {

    // room for up to 1080p
    private final byte[][] buffer = Picture.create(1920, 1088, ColorSpace.YUV420J).getData();
    private final H264Decoder decoder = new H264Decoder();
    private final ConcurrentLinkedQueue<DecoderOutput> outputs = new ConcurrentLinkedQueue<DecoderOutput>();

    public void decode(byte[] accessUnit) {
        try {
            Picture picture = decoder.decodeFrame(ByteBuffer.wrap(accessUnit), buffer);
            Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
            int width = picture.getCroppedWidth();
            int height = picture.getCroppedHeight();
            byte[] data = rgb.getPlaneData(0);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // jcodec keeps each sample less 128
                    int i = 3 * (y * picture.getWidth() + x);
                    pixels[y * width + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
                }
            }
            outputs.add(new DecoderOutput(pixels, width, height));
        } catch (RuntimeException e) {
            // no picture: the poll counts it dropped
        }
        decoderMonitor.onDecoderCanPoll();
    }

    public DecoderOutput pollDecoder() { return outputs.poll(); }
}
