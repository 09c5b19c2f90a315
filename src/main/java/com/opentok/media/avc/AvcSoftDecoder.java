/*
 * Decodes H.264 access units in software with jcodec, converts each picture to RGB and then to
 * packed ARGB ints, and queues it for pollDecoder. The monitor is told after every decode,
 * successful or not, so a failed frame shows up as a null poll.
 */
package com.opentok.media.avc;

import org.jcodec.codecs.h264.*;
import org.jcodec.common.model.*;
import org.jcodec.scale.*;

import java.nio.*;
import java.util.concurrent.*;

public class AvcSoftDecoder extends AvcDecoder {

    /**
     * One reusable YUV buffer sized for pictures up to 1920x1088.
     */
    private final byte[][] buffer = Picture.create(1920, 1088, ColorSpace.YUV420J).getData();
    private final H264Decoder decoder = new H264Decoder();
    private final ConcurrentLinkedQueue<DecoderOutput> outputs = new ConcurrentLinkedQueue<DecoderOutput>();

    public void decode(byte[] accessUnit) {
        try {
            Picture picture = decoder.decodeFrame(ByteBuffer.wrap(accessUnit), buffer);
            Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
            DecoderOutput output = new DecoderOutput();
            output.width = picture.getCroppedWidth();
            output.height = picture.getCroppedHeight();
            int[] pixels = output.pixelData = new int[output.width * output.height];
            byte[] data = rgb.getPlaneData(0);
            for (int y = 0; y < output.height; y++) {
                for (int x = 0; x < output.width; x++) {
                    // jcodec keeps each sample less 128
                    int i = 3 * (y * picture.getWidth() + x);
                    pixels[y * output.width + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8
                            | (data[i + 2] + 128);
                }
            }
            outputs.add(output);
        } catch (RuntimeException e) {
            // the poll counts it dropped
        }
        // Without an attached monitor this throws NullPointerException.
        decoderMonitor.onDecoderCanPoll();
    }

    public DecoderOutput pollDecoder() { return outputs.poll(); }
}
