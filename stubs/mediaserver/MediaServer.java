// Stand-in for the media server and the logging endpoint, on loopback: streams silence and a grey picture.
package mediaserver;

import com.sun.net.httpserver.*;

import org.jcodec.codecs.h264.*;
import org.jcodec.common.io.*;
import org.jcodec.common.model.*;
import org.xiph.speex.*;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.util.*;

/**
 * Serves one RTSP client at a time on loopback port 1935 and answers every request with 200 OK.
 * After PLAY it interleaves Speex-encoded silence on channel 2 every 20 ms, and every fifth tick a
 * grey H.264 frame on channel 0, with NAL units over 1400 bytes split into FU-A fragments.
 * Streaming stops once the client sends more data. Request bodies posted to loopback port 8080 are
 * added to received, as is END whenever a connection ends.
 */
public class MediaServer implements Runnable {

    // the reports, and "END" for each ended subscription
    public final List<String> received = new Vector<String>();
    private final List<byte[]> picture = new ArrayList<byte[]>();
    private ServerSocket rtsp;
    private HttpServer http;

    public MediaServer(int width, int height) throws IOException {
        Picture grey = Picture.create(width, height, ColorSpace.YUV420J);
        ByteBuffer frame = H264Encoder.createH264Encoder().encodeFrame(grey, ByteBuffer.allocate(width * height * 3)).getData();
        for (ByteBuffer nal : H264Utils.splitFrame(frame)) {
            if (nal.remaining() <= 1400) {
                picture.add(NIOUtils.toArray(nal));
                continue;
            }
            byte header = nal.get();
            for (int start = 0x80; nal.hasRemaining(); start = 0) {
                byte[] fragment = new byte[Math.min(1400, nal.remaining()) + 2];
                nal.get(fragment, 2, fragment.length - 2);
                fragment[0] = (byte) (header & 0xe0 | 28);
                fragment[1] = (byte) (start | (nal.hasRemaining() ? 0 : 0x40) | header & 0x1f);
                picture.add(fragment);
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 8080), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                received.add(new String(exchange.getRequestBody().readAllBytes()));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        http.start();
        rtsp = new ServerSocket(1935, 50, loopback);
        new Thread(this).start();
    }

    public void stop() throws IOException {
        http.stop(0);
        rtsp.close();
    }

    // one subscriber at a time, video on channel 0 and audio on 2
    public void run() {
        while (!rtsp.isClosed()) {
            serve();
        }
    }

    private void serve() {
        try (Socket socket = rtsp.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            for (String line = in.readLine(); !line.startsWith("TEARDOWN"); line = in.readLine()) {
                while (!in.readLine().isEmpty()) {
                }
                String body = !line.startsWith("DESCRIBE") ? "" : "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                        + "a=control:trackID=0\r\nm=audio 0 RTP/AVP 97\r\na=rtpmap:97 SPEEX/16000\r\na=control:trackID=1\r\n";
                out.write(("RTSP/1.0 200 OK\r\nSession: 1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
                if (line.startsWith("PLAY")) {
                    stream(in, out);
                }
            }
        } catch (Exception e) {
        }
        received.add("END");
    }

    private void stream(BufferedReader in, OutputStream out) throws Exception {
        SpeexEncoder speex = new SpeexEncoder();
        speex.init(1, 8, 16000, 1);
        short[] silence = new short[320];
        for (int tick = 0; !in.ready(); tick++) {
            speex.processData(silence, 0, silence.length);
            byte[] frame = new byte[speex.getProcessedDataByteSize()];
            speex.getProcessedData(frame, 0);
            send(out, 2, 97, tick, tick * silence.length, true, frame);
            for (int i = 0; tick % 5 == 0 && i < picture.size(); i++) {
                send(out, 0, 96, tick / 5 * picture.size() + i, tick * 1800, i == picture.size() - 1, picture.get(i));
            }
            Thread.sleep(20);
        }
    }

    private static void send(OutputStream out, int channel, int payloadType, int sequence, int timestamp,
            boolean marker, byte[] payload) throws IOException {
        out.write(ByteBuffer.allocate(16 + payload.length).put((byte) '$').put((byte) channel)
                .putShort((short) (12 + payload.length)).put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | payloadType))
                .putShort((short) sequence).putInt(timestamp).putInt(payloadType).put(payload).array());
    }
}
