/*
 * Holds a session's id and media server host and tracks its subscribers. subscribe hands the
 * subscriber this session before registering it and calling connect, so connect runs with the
 * session already set; subscriberWillClose removes it again.
 */
package com.opentok.impl;

import java.util.*;

public class SessionImpl {

    public static class SessionInfo {
        public final String sessionId;
        public final String mediaServerHostname;

        public SessionInfo(String sessionId, String mediaServerHostname) {
            this.sessionId = sessionId;
            this.mediaServerHostname = mediaServerHostname;
        }
    }

    private final SessionInfo sessionInfo;
    private final Set<SubscriberImpl> subscribers = Collections.synchronizedSet(new HashSet<SubscriberImpl>());

    public SessionImpl(SessionInfo sessionInfo) { this.sessionInfo = sessionInfo; }

    public SessionInfo getSessionInfo() { return sessionInfo; }

    public void subscribe(SubscriberImpl subscriber) {
        subscriber.setSession(this);
        subscribers.add(subscriber);
        subscriber.connect();
    }

    public void subscriberWillClose(SubscriberImpl subscriber) { subscribers.remove(subscriber); }
}
