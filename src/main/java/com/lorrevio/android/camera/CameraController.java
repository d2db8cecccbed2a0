/*
 * Wraps one native camera session, held as a long handle, and keeps Java-side state about it.
 * Every public method is synchronized on the controller, so native calls on the same handle never
 * overlap. openUsbCamera closes any earlier session before storing a new handle. Most other
 * methods return false, 8 or the caller's default while the handle is 0. Calls that change stream
 * or recording state refresh the cached NativeStatistics afterwards, and start() reads that cache
 * to decide whether a native start is needed. close() stops and releases the session, and being
 * AutoCloseable it works in try-with-resources.
 */
package com.lorrevio.android.camera;

import android.graphics.Bitmap;

import com.lorrevio.android.nativebridge.LorrevioNative;
import com.lorrevio.android.nativebridge.NativeCameraInfo;
import com.lorrevio.android.nativebridge.NativeParamValue;
import com.lorrevio.android.nativebridge.NativeStatistics;

public final class CameraController implements AutoCloseable {
    /**
     * Native session handle; 0 means no session is open, and the guards below test for 0 before
     * passing it to native code.
     */
    private long sessionHandle;
    /**
     * Starts as empty() so getLastStatistics() and start() have a value before any session opens;
     * reset to empty whenever the session goes away.
     */
    private NativeStatistics lastStatistics = NativeStatistics.empty();
    /**
     * Result of the most recent start(): 0 for success or already streaming, 8 when no session is
     * open, otherwise the value nativeStartStream returned.
     */
    private int lastStartCode = 0;

    public synchronized boolean initialize() {
        return LorrevioNative.nativeInitialize();
    }

    public synchronized NativeCameraInfo[] listDevices() {
        return LorrevioNative.nativeListDevices();
    }

    public synchronized boolean openUsbCamera(
            String deviceName,
            int fileDescriptor,
            int vendorId,
            int productId) {
        // Without this the old handle would be overwritten without being stopped and closed.
        close();
        sessionHandle = LorrevioNative.nativeOpenCamera(
                deviceName,
                fileDescriptor,
                vendorId,
                productId);
        // A zero handle means the open failed; the cache is reset so it matches the closed state.
        if (sessionHandle == 0L) {
            lastStatistics = NativeStatistics.empty();
            return false;
        }
        // Taken right after opening so that start() can see whether the native side already
        // reports streaming.
        lastStatistics = LorrevioNative.nativeGetStatistics(sessionHandle);
        return true;
    }

    public synchronized boolean start() {
        if (sessionHandle == 0L) {
            // 8: no open session
            lastStartCode = 8;
            return false;
        }
        // This uses the cached snapshot, not a fresh query. If the stream stopped natively since
        // the last refresh, start() returns true without restarting until updateStatistics() or
        // stop() refreshes the cache.
        if (lastStatistics.streaming) {
            lastStartCode = 0;
            return true;
        }
        // Statistics are refreshed even when the code is nonzero, so lastErrorCode and
        // lastErrorMessage reflect the failure.
        lastStartCode = LorrevioNative.nativeStartStream(sessionHandle);
        boolean ok = lastStartCode == 0;
        lastStatistics = LorrevioNative.nativeGetStatistics(sessionHandle);
        return ok;
    }

    public synchronized int getLastStartCode() {
        return lastStartCode;
    }

    public synchronized boolean stop() {
        if (sessionHandle == 0L) {
            return false;
        }
        // The cache is refreshed whether or not the stop succeeded, so streaming shows the native
        // state afterwards.
        boolean ok = LorrevioNative.nativeStopStream(sessionHandle) == 0;
        lastStatistics = LorrevioNative.nativeGetStatistics(sessionHandle);
        return ok;
    }

    public synchronized boolean renderLatestFrame(Bitmap target) {
        if (sessionHandle == 0L || target == null) {
            return false;
        }
        return LorrevioNative.nativeRenderLatestFrame(sessionHandle, target);
    }

    public synchronized int startRecording(String filePath) {
        if (sessionHandle == 0L) {
            // Same no-session code that start() records.
            return 8;
        }
        int code = LorrevioNative.nativeStartRecording(sessionHandle, filePath);
        lastStatistics = LorrevioNative.nativeGetStatistics(sessionHandle);
        return code;
    }

    public synchronized int stopRecording() {
        if (sessionHandle == 0L) {
            return 8;
        }
        int code = LorrevioNative.nativeStopRecording(sessionHandle);
        lastStatistics = LorrevioNative.nativeGetStatistics(sessionHandle);
        return code;
    }

    public synchronized NativeStatistics updateStatistics() {
        if (sessionHandle == 0L) {
            // The same empty object is cached and returned.
            lastStatistics = NativeStatistics.empty();
            return lastStatistics;
        }
        lastStatistics = LorrevioNative.nativeGetStatistics(sessionHandle);
        return lastStatistics;
    }

    public synchronized NativeStatistics getLastStatistics() {
        return lastStatistics;
    }

    public synchronized boolean isOpen() {
        return sessionHandle != 0L;
    }

    @Override
    public synchronized void close() {
        // The stream is stopped before the camera is closed. Resetting the handle to 0 makes a
        // second close() do nothing, and the cached statistics go back to empty with it.
        if (sessionHandle != 0L) {
            // The stop result is ignored; the camera is closed regardless.
            LorrevioNative.nativeStopStream(sessionHandle);
            LorrevioNative.nativeCloseCamera(sessionHandle);
            sessionHandle = 0L;
            lastStatistics = NativeStatistics.empty();
        }
    }

    public synchronized boolean setParamInt(String category, String name, int value) {
        if (sessionHandle == 0L) {
            return false;
        }
        // The value is wrapped with its type tag so the native side can tell int, bool and string
        // parameters apart.
        return LorrevioNative.nativeSetParam(sessionHandle, category, name, NativeParamValue.ofInt(value));
    }

    public synchronized boolean setParamBool(String category, String name, boolean value) {
        if (sessionHandle == 0L) {
            return false;
        }
        return LorrevioNative.nativeSetParam(sessionHandle, category, name, NativeParamValue.ofBool(value));
    }

    public synchronized boolean setParamStr(String category, String name, String value) {
        if (sessionHandle == 0L) {
            return false;
        }
        return LorrevioNative.nativeSetParam(sessionHandle, category, name, NativeParamValue.ofString(value));
    }

    public synchronized int getParamInt(String category, String name, int defaultValue) {
        if (sessionHandle == 0L) {
            return defaultValue;
        }
        NativeParamValue value = LorrevioNative.nativeGetParam(sessionHandle, category, name);
        // The default covers a missing session, a null reply and a type mismatch; for example,
        // reading a bool parameter through getParamInt yields defaultValue, not 0 or 1.
        if (value == null || value.type != NativeParamValue.TYPE_INT) {
            return defaultValue;
        }
        return value.intValue;
    }

    public synchronized boolean getParamBool(String category, String name, boolean defaultValue) {
        if (sessionHandle == 0L) {
            return defaultValue;
        }
        NativeParamValue value = LorrevioNative.nativeGetParam(sessionHandle, category, name);
        if (value == null || value.type != NativeParamValue.TYPE_BOOL) {
            return defaultValue;
        }
        return value.boolValue;
    }
}
