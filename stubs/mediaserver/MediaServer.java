// Stand-in for the media server and the logging endpoint, on loopback: RTSP on 1935 streams a tone
// (Speex) and a grey picture (H.264) as interleaved RTP; HTTP prints and keeps each report.
package mediaserver;

import com.opentok.clientevents.*;
import com.sun.net.httpserver.*;

import org.jcodec.codecs.h264.*;
import org.jcodec.common.io.*;
import org.jcodec.common.model.*;
import org.xiph.speex.*;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.util.*;
import java.util.concurrent.*;

public class MediaServer implements Runnable {

    // the logging reports, and "END" for each ended subscription
    public final List<String> received = new CopyOnWriteArrayList<String>();
    // one picture's RTP payloads: NAL units over 1,400 bytes go in FU-A fragments
    private final List<byte[]> picture = new ArrayList<byte[]>();
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private ServerSocket rtsp;
    private HttpServer http;

    public MediaServer(int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 3);
        Picture grey = Picture.create(width, height, ColorSpace.YUV420J);
        for (ByteBuffer nal : H264Utils.splitFrame(H264Encoder.createH264Encoder().encodeFrame(grey, buffer).getData())) {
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
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int httpPort = new URL(System.getProperty(ClientLogger.URL_PROPERTY, ClientLogger.DEFAULT_URL)).getPort();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                received.add(new String(exchange.getRequestBody().readAllBytes()));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        http.setExecutor(threads);
        http.start();
        rtsp = new ServerSocket(1935, 50, loopback);
        threads.execute(this);
    }

    public void stop() throws IOException {
        http.stop(0);
        rtsp.close();
        threads.shutdownNow();
    }

    // Accepts each RTSP connection on a thread of its own.
    public void run() {
        try {
            while (true) {
                final Socket socket = rtsp.accept();
                threads.execute(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                });
            }
        } catch (IOException e) {
            // stopped
        }
    }

    // The client's channels are the ones it asks for: 0 for video, 2 for audio.
    private void serve(Socket socket) {
        try (Socket closing = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            for (String line = in.readLine(); !line.startsWith("TEARDOWN"); line = in.readLine()) {
                String reply = "RTSP/1.0 200 OK\r\nSession: 1\r\n";
                for (String header = in.readLine(); !header.isEmpty(); header = in.readLine()) {
                    reply += header.matches("(CSeq|Transport):.*") ? header + "\r\n" : "";
                }
                String body = !line.startsWith("DESCRIBE") ? "" : "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                        + "a=control:trackID=0\r\nm=audio 0 RTP/AVP 97\r\na=rtpmap:97 SPEEX/16000\r\na=control:trackID=1\r\n";
                out.write((reply + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
                if (line.startsWith("PLAY")) {
                    stream(in, out);
                }
            }
        } catch (Exception e) {
            // the subscriber went away
        }
        received.add("END");
    }

    // Every 20 ms a Speex frame of a tone, every 100 ms the picture, until the next request.
    private void stream(BufferedReader in, OutputStream out) throws Exception {
        SpeexEncoder speex = new SpeexEncoder();
        speex.init(1, 8, 16000, 1);
        short[] tone = new short[320];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(i * Math.PI / 16));
        }
        for (int tick = 0; !in.ready(); tick++) {
            speex.processData(tone, 0, tone.length);
            byte[] frame = new byte[speex.getProcessedDataByteSize()];
            speex.getProcessedData(frame, 0);
            send(out, 2, 97, tick, tick * tone.length, true, frame);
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
