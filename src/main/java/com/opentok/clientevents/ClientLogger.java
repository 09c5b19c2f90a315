/*
 * Builds client event and QoS reports as string maps and posts them form-encoded over HTTP. Every
 * report passes through generateClientEventReport, which adds the action plus the widget and
 * stream fields of a Reportable; QoS values come from the subscriber's SubscriberStatistics.
 * Sending blocks the calling thread, and a network failure is logged and the report dropped.
 */
package com.opentok.clientevents;

import android.util.*;

import com.opentok.impl.*;
import com.opentok.stat.*;

import java.io.*;
import java.net.*;
import java.util.*;

public class ClientLogger {

    public interface Reportable {
        String getInstanceId();

        String getWidgetType();

        String getStreamId();
    }

    public static Map<String, String> generateClientEventReport(String action, Reportable reportable,
            Map<String, String> payload) {
        // The payload is copied, so the caller's map is untouched, and the four fields below
        // overwrite any payload entries with the same keys.
        Map<String, String> report = new HashMap<String, String>(payload);
        report.put("action", action);
        report.put("widgetId", reportable.getInstanceId());
        report.put("widgetType", reportable.getWidgetType());
        report.put("streamId", reportable.getStreamId());
        return report;
    }

    public static Map<String, String> generateComponentLoadedReport(Reportable reportable) {
        return generateClientEventReport("ComponentLoaded", reportable, new HashMap<String, String>());
    }

    public static Map<String, String> generateComponentUnloadedReport(Reportable reportable) {
        return generateClientEventReport("ComponentUnloaded", reportable, new HashMap<String, String>());
    }

    public static Map<String, String> generateQosReport(SubscriberImpl subscriber) {
        SubscriberStatistics statistics = subscriber.getStatistics();
        Map<String, String> qos = new HashMap<String, String>();
        // Concatenating with "" gives each number's Java string form, such as "1500.0" for an
        // average or "320" for a width.
        qos.put("audioBitsPerSecond", "" + statistics.getInAudioBitsPerSecondEMA());
        qos.put("videoBitsPerSecond", "" + statistics.getInVideoBitsPerSecondEMA());
        qos.put("videoRenderedFps", "" + statistics.getVideoRenderedFpsEMA());
        qos.put("videoDroppedFps", "" + statistics.getVideoDroppedFpsEMA());
        qos.put("videoWidth", "" + statistics.getVideoResolutionWidth());
        qos.put("videoHeight", "" + statistics.getVideoResolutionHeight());
        qos.put("uptime", "" + subscriber.getUptimeMillis());
        qos.put("mediaServer", subscriber.getMediaHostname());
        return generateClientEventReport("Qos", subscriber, qos);
    }

    public static void sendClientEvent(Map<String, String> report) { post("/logging/ClientEvent", report); }

    public static void sendQoS(Map<String, String> report) { post("/logging/ClientQos", report); }

    private static void post(String path, Map<String, String> report) {
        try {
            String body = "";
            for (Map.Entry<String, String> entry : report.entrySet()) {
                // Each pair becomes "&key=value" with the value URL-encoded, and substring(1)
                // below drops the first "&", so a report holding only action=Qos is sent as
                // "action=Qos"; a null value is sent as "null".
                body += "&" + entry.getKey() + "=" + URLEncoder.encode("" + entry.getValue(), "UTF-8");
            }
            // The base comes from the opentok.logging.url system property, defaulting to port 8080
            // on localhost.
            URLConnection connection = new URL(System.getProperty("opentok.logging.url", "http://localhost:8080") + path)
                    .openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.substring(1).getBytes());
            // Asking for the response is what sends the request; its content is discarded.
            connection.getInputStream().close();
        } catch (IOException e) {
            Log.w("opentok-clientevents", "report dropped: " + e);
        }
    }
}
