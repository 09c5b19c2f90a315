/*
 * Immutable description of a published stream: its id, a creation time and whether it carries
 * audio and video, stored as given with nothing checked or derived.
 */
package com.opentok.android;

public class Stream {

    private final String streamId;
    private final long creationTime;
    private final boolean hasAudio;
    private final boolean hasVideo;

    public Stream(String streamId, long creationTime, boolean hasAudio, boolean hasVideo) {
        this.streamId = streamId;
        this.creationTime = creationTime;
        this.hasAudio = hasAudio;
        this.hasVideo = hasVideo;
    }

    public String getStreamId() { return streamId; }

    public long getCreationTime() { return creationTime; }

    public boolean hasAudio() { return hasAudio; }

    public boolean hasVideo() { return hasVideo; }
}
