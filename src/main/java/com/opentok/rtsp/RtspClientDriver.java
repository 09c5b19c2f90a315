/*
 * Subscribes to one stream over RTSP with RTP interleaved on the same TCP socket. connect blocks
 * through DESCRIBE, SETUP for each track whose codec the listener accepts, and PLAY, then starts
 * run on a new thread to hand packets to the chosen RtpConsumers; close sends TEARDOWN and closes
 * the socket.
 */
package com.opentok.rtsp;

import com.opentok.android.*;
import com.opentok.impl.*;
import com.opentok.rtp.*;

import java.io.*;
import java.net.*;
import java.util.*;

public class RtspClientDriver implements Runnable {

    public enum Mode { Subscriber }

    public interface Listener {
        void onDriverStreamingStarted();

        void onDriverFailedTrackResolution();

        void onDriverFailed();

        RtpConsumer onDriverNeedsRtpConsumerForCodec(String codecName);
    }

    private Mode mode;
    private String host;
    private int port;
    private Stream stream;
    private SessionImpl session;
    private volatile Listener listener;
    private Socket socket;
    private DataInputStream in;
    private String url;
    private int cseq;
    private String sessionHeader = "";
    private volatile boolean closed;
    /**
     * Indexed by the interleaved channel byte, 0 to 255; only the even RTP channels get consumers,
     * so RTCP on the odd ones is read and dropped.
     */
    private final RtpConsumer[] consumers = new RtpConsumer[256];

    public void setMode(Mode mode) { this.mode = mode; }

    public void setHost(String host) { this.host = host; }

    public String getHost() { return host; }

    public void setPort(int port) { this.port = port; }

    public void setStream(Stream stream) { this.stream = stream; }

    public void setSession(SessionImpl session) { this.session = session; }

    public void setDriverListener(Listener listener) { this.listener = listener; }

    public void connect() throws IOException {
        socket = new Socket(host, port);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        url = "rtsp://" + host + ":" + port + "/" + session.getSessionInfo().sessionId + "/" + stream.getStreamId();
        String codec = null;
        int channel = 0;
        for (String line : request("DESCRIBE", url, "").split("\r\n")) {
            if (line.startsWith("a=rtpmap:")) {
                // For "a=rtpmap:96 H264/90000", splitting on space or slash gives H264, which
                // applies to the following control line.
                codec = line.split("[ /]")[1];
            } else if (line.startsWith("a=control:") && null != codec) {
                RtpConsumer consumer = listener.onDriverNeedsRtpConsumerForCodec(codec);
                if (null != consumer) {
                    // substring(10) strips "a=control:"; tracks get channel pairs 0-1, 2-3 and so
                    // on, with RTP on the even one.
                    request("SETUP", url + "/" + line.substring(10),
                            "Transport: RTP/AVP/TCP;unicast;interleaved=" + channel + "-" + (channel + 1) + "\r\n");
                    consumers[channel] = consumer;
                    channel += 2;
                }
            }
        }
        // No track found a consumer, so there is nothing to play: the socket is closed and
        // resolution failure reported.
        if (channel == 0) {
            socket.close();
            listener.onDriverFailedTrackResolution();
            return;
        }
        request("PLAY", url, "");
        listener.onDriverStreamingStarted();
        new Thread(this).start();
    }

    private void send(String method, String uri, String headers) throws IOException {
        String request = method + " " + uri + " RTSP/1.0\r\nCSeq: " + ++cseq + "\r\n" + sessionHeader + headers + "\r\n";
        socket.getOutputStream().write(request.getBytes());
    }

    private String request(String method, String uri, String headers) throws IOException {
        send(method, uri, headers);
        String status = in.readLine();
        // String.valueOf turns a null status at end of stream into "null", so a closed connection
        // also throws.
        if (!String.valueOf(status).startsWith("RTSP/1.0 200")) {
            throw new IOException(method + " answered " + status);
        }
        int length = 0;
        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
            if (line.startsWith("Content-Length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            } else if (line.startsWith("Session:")) {
                sessionHeader = line.split(";")[0] + "\r\n";
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return new String(body);
    }

    // skips all but interleaved RTP
    public void run() {
        try {
            while (true) {
                // Each interleaved frame is '$', a channel byte, a 16-bit length and one RTP
                // packet; any other byte is skipped singly.
                if (in.readUnsignedByte() == '$') {
                    RtpConsumer consumer = consumers[in.readUnsignedByte()];
                    byte[] packet = new byte[in.readUnsignedShort()];
                    in.readFully(packet);
                    if (null != consumer) {
                        // Sequence number from bytes 2 and 3, marker from the top bit of byte 1;
                        // the payload follows the 12-byte header and 4 bytes per CSRC, so a first
                        // byte of 0x80 puts it at 12.
                        consumer.consumeRtpPacket((packet[2] & 0xff) << 8 | packet[3] & 0xff, packet[1] < 0,
                                Arrays.copyOfRange(packet, 12 + 4 * (packet[0] & 0x0f), packet.length));
                    }
                }
            }
        } catch (IOException e) {
            // close sets the flag before closing the socket, so the read failure that follows is
            // not reported.
            if (!closed) {
                listener.onDriverFailed();
            }
        }
    }

    public void close() {
        closed = true;
        if (null != socket) {
            // TEARDOWN is sent and the socket then closed, with errors ignored; close before
            // connect does nothing.
            try (Socket closing = socket) {
                send("TEARDOWN", url, "");
            } catch (IOException e) {
            }
        }
    }
}
