// Stand-in for the media server and the logging endpoint, on loopback: RTSP on 1935 streams a tone
// (Speex) and a grey picture (H.264) as interleaved RTP; HTTP prints and keeps each report.
package mediaserver;

import com.opentok.clientevents.ClientLogger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.xiph.speex.SpeexEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MediaServer {

    private static final String SDP = "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:trackID=0\r\n"
            + "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 SPEEX/16000\r\na=control:trackID=1\r\n";

    // RTSP request lines, "END" for each ended subscription, and the logging reports
    public final List<String> received = new CopyOnWriteArrayList<String>();
    private final int width;
    private final int height;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private ServerSocket rtsp;
    private HttpServer http;

    public MediaServer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static void main(String[] args) throws IOException {
        new MediaServer(Integer.parseInt(args[0]), Integer.parseInt(args[1])).start();
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int httpPort = new URL(System.getProperty(ClientLogger.URL_PROPERTY, ClientLogger.DEFAULT_URL)).getPort();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                log(new String(exchange.getRequestBody().readAllBytes()));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        http.setExecutor(threads);
        http.start();
        rtsp = new ServerSocket(1935, 50, loopback);
        threads.execute(new Runnable() {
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
        });
    }

    public void stop() throws IOException {
        http.stop(0);
        rtsp.close();
        threads.shutdownNow();
    }

    private void log(String line) {
        System.out.println("media server: " + line);
        received.add(line);
    }

    private void serve(Socket socket) {
        // interleaved channels of the video and the audio track
        final int[] channels = {-1, -1};
        Future<?> streaming = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            final OutputStream out = socket.getOutputStream();
            for (String line = in.readLine(); !line.startsWith("TEARDOWN"); line = in.readLine()) {
                log(line);
                String reply = "RTSP/1.0 200 OK\r\nSession: 1\r\n";
                for (String header = in.readLine(); !header.isEmpty(); header = in.readLine()) {
                    if (header.matches("(CSeq|Transport):.*")) {
                        reply += header + "\r\n";
                    }
                    if (header.startsWith("Transport")) {
                        channels[line.contains("trackID=0") ? 0 : 1] = Integer.parseInt(header.replaceAll(".*interleaved=(\\d+).*", "$1"));
                    }
                }
                String body = line.startsWith("DESCRIBE") ? SDP : "";
                synchronized (out) {
                    out.write((reply + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
                }
                if (line.startsWith("PLAY")) {
                    streaming = threads.submit(new Runnable() {
                        public void run() {
                            stream(out, channels);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // the subscriber went away
        }
        if (null != streaming) {
            streaming.cancel(true);
        }
        log("END");
    }

    // Every 20 ms a Speex frame, every 100 ms an H.264 frame, until interrupted.
    private void stream(OutputStream out, int[] channels) {
        SpeexEncoder speex = new SpeexEncoder();
        speex.init(1, 8, 16000, 1);
        short[] tone = new short[speex.getFrameSize()];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(i * Math.PI / 16));
        }
        H264Encoder h264 = H264Encoder.createH264Encoder();
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 3);
        int[] sequences = new int[2];
        try {
            for (int tick = 0; true; tick++) {
                speex.processData(tone, 0, tone.length);
                byte[] frame = new byte[speex.getProcessedDataByteSize()];
                speex.getProcessedData(frame, 0);
                send(out, channels[1], 97, sequences[1]++, tick * tone.length, true, frame);
                if (tick % 5 == 0) {
                    buffer.clear();
                    List<ByteBuffer> nals = H264Utils.splitFrame(h264.encodeFrame(picture, buffer).getData());
                    for (int n = 0; n < nals.size(); n++) {
                        byte[] nal = NIOUtils.toArray(nals.get(n));
                        boolean last = n == nals.size() - 1;
                        if (nal.length <= 1400) {
                            send(out, channels[0], 96, sequences[0]++, tick * 1800, last, nal);
                        }
                        // larger NAL units go as FU-A fragments
                        for (int offset = 1; nal.length > 1400 && offset < nal.length; offset += 1400) {
                            int end = Math.min(offset + 1400, nal.length);
                            byte[] fragment = new byte[end - offset + 2];
                            fragment[0] = (byte) (nal[0] & 0xe0 | 28);
                            fragment[1] = (byte) ((offset == 1 ? 0x80 : 0) | (end == nal.length ? 0x40 : 0) | nal[0] & 0x1f);
                            System.arraycopy(nal, offset, fragment, 2, end - offset);
                            send(out, channels[0], 96, sequences[0]++, tick * 1800, last && end == nal.length, fragment);
                        }
                    }
                }
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // the subscription ended
        }
    }

    private static void send(OutputStream out, int channel, int payloadType, int sequence, int timestamp,
            boolean marker, byte[] payload) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(16 + payload.length);
        packet.put((byte) '$').put((byte) channel).putShort((short) (12 + payload.length)).put((byte) 0x80)
                .put((byte) ((marker ? 0x80 : 0) | payloadType)).putShort((short) sequence).putInt(timestamp)
                .putInt(payloadType).put(payload);
        synchronized (out) {
            if (channel >= 0) {
                out.write(packet.array());
            }
        }
    }
}
