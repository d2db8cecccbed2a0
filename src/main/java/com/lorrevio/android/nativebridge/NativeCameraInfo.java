/*
 * Holds one attached camera's identity, as returned in the array from nativeListDevices; all
 * fields are final and set once.
 */
package com.lorrevio.android.nativebridge;

public final class NativeCameraInfo {
    public final String serial;
    public final String product;
    public final String manufacturer;
    public final int vid;
    public final int pid;
    public final String firmwareVersion;

    public NativeCameraInfo(
            String serial,
            String product,
            String manufacturer,
            int vid,
            int pid,
            String firmwareVersion) {
        this.serial = serial;
        this.product = product;
        this.manufacturer = manufacturer;
        this.vid = vid;
        this.pid = pid;
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Joins two fields, so product "X" with serial "123" gives "X / 123"; a null field prints as
     * "null" through string concatenation.
     */
    public String displayName() {
        return product + " / " + serial;
    }
}
