/*
 * The library is loaded in the static initializer, so it is loaded once, when the class is first
 * initialized. Every native method can run only after that load has succeeded, and if loading
 * fails the error shows up on first use of the class. Session methods take the handle from
 * nativeOpenCamera, and replay methods take the one from nativeOpenReplay.
 */
package com.lorrevio.android.nativebridge;

import android.graphics.Bitmap;

/**
 * Static JNI entry points into the lorrevio_android library. Camera and replay handles are opaque
 * longs; CameraController treats a handle of 0 as "none".
 */
public final class LorrevioNative {
    /**
     * Private so the class is only used through its static methods.
     */
    private LorrevioNative() {
    }

    public static native boolean nativeInitialize();

    public static native void nativeShutdown();

    public static native NativeCameraInfo[] nativeListDevices();

    public static native long nativeOpenCamera(
            String deviceName,
            int fileDescriptor,
            int vendorId,
            int productId);

    public static native void nativeCloseCamera(long sessionHandle);

    public static native int nativeStartStream(long sessionHandle);

    public static native int nativeStopStream(long sessionHandle);

    public static native boolean nativeRenderLatestFrame(
            long sessionHandle,
            Bitmap target);

    public static native int nativeStartRecording(
            long sessionHandle,
            String filePath);

    public static native int nativeStopRecording(long sessionHandle);

    public static native NativeStatistics nativeGetStatistics(long sessionHandle);

    /**
     * Returns a replay handle that nativeRenderReplayFrame and nativeCloseReplay take; it is
     * separate from camera session handles.
     */
    public static native long nativeOpenReplay(String filePath);

    public static native void nativeCloseReplay(long replayHandle);

    public static native boolean nativeRenderReplayFrame(
            long replayHandle,
            Bitmap target,
            long frameIndex);

    public static native NativeToolInfo[] nativeListTools(long sessionHandle);

    public static native boolean nativeSetParam(
            long sessionHandle,
            String category,
            String name,
            NativeParamValue value);

    public static native NativeParamValue nativeGetParam(
            long sessionHandle,
            String category,
            String name);

    static {
        // Android maps this name to liblorrevio_android.so in the app's native library directory.
        System.loadLibrary("lorrevio_android");
    }
}
