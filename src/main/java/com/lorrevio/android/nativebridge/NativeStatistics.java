/*
 * Holds an immutable snapshot of one session's state as returned by nativeGetStatistics. Because
 * nothing can change it after construction, CameraController can hand out its cached instance
 * directly.
 */
package com.lorrevio.android.nativebridge;

public final class NativeStatistics {
    public final boolean connected;
    public final boolean streaming;
    public final boolean recording;
    public final int width;
    public final int height;
    /**
     * Rates per second as reported natively; droppedEventBlocks is a count.
     */
    public final long eventsPerSecond;
    public final long bandwidthBytesPerSecond;
    public final long droppedEventBlocks;
    /**
     * Zero in the empty() snapshot, and the message is then an empty string.
     */
    public final int lastErrorCode;
    public final String lastErrorMessage;

    public NativeStatistics(
            boolean connected,
            boolean streaming,
            boolean recording,
            int width,
            int height,
            long eventsPerSecond,
            long bandwidthBytesPerSecond,
            long droppedEventBlocks,
            int lastErrorCode,
            String lastErrorMessage) {
        this.connected = connected;
        this.streaming = streaming;
        this.recording = recording;
        this.width = width;
        this.height = height;
        this.eventsPerSecond = eventsPerSecond;
        this.bandwidthBytesPerSecond = bandwidthBytesPerSecond;
        this.droppedEventBlocks = droppedEventBlocks;
        this.lastErrorCode = lastErrorCode;
        this.lastErrorMessage = lastErrorMessage;
    }

    /**
     * Represents having no session, with every flag false and every number zero; each call builds
     * a new object.
     */
    public static NativeStatistics empty() {
        return new NativeStatistics(false, false, false, 0, 0, 0L, 0L, 0L, 0, "");
    }
}
