/*
 * Lists attached USB devices through the system UsbManager and filters them to one exact vendor
 * and product id pair. It formats device descriptions and requests access with a broadcast
 * PendingIntent restricted to this package. openDevice returns null until the user's grant has
 * arrived through that broadcast. Two independent speed guesses are offered: one reads endpoint
 * objects from a UsbDevice, and the other parses raw descriptor bytes from an open connection,
 * including the declared bcdUSB version.
 */
package com.lorrevio.android.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class UsbPermissionManager {
    /**
     * A receiver for the permission result must filter on this same action string.
     */
    public static final String ACTION_USB_PERMISSION = "com.lorrevio.android.USB_PERMISSION";

    private final Context context;
    private final UsbManager usbManager;

    public UsbPermissionManager(Context context) {
        // Keeps the application context so the manager does not hold a reference to an Activity.
        this.context = context.getApplicationContext();
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    public List<UsbDevice> listDevices() {
        // Copies the map values into a new list that the caller can modify.
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    public List<UsbDevice> listSupportedEventCameras() {
        List<UsbDevice> matches = new ArrayList<>();
        for (UsbDevice device : listDevices()) {
            if (isSupportedEventCamera(device)) {
                matches.add(device);
            }
        }
        return matches;
    }

    /**
     * Accepts only this exact id pair; any other product from the same vendor is rejected.
     */
    public boolean isSupportedEventCamera(UsbDevice device) {
        return device.getVendorId() == 0x04B4 && device.getProductId() == 0x0101;
    }

    /**
     * Calls hasPermission, so each description reflects the permission state at the time of the
     * call.
     */
    public String describe(UsbDevice device) {
        return String.format(
                "vid=0x%04X pid=0x%04X class=%d subclass=%d name=%s permission=%s",
                device.getVendorId(),
                device.getProductId(),
                device.getDeviceClass(),
                device.getDeviceSubclass(),
                device.getDeviceName(),
                hasPermission(device));
    }

    public String describeDevices(List<UsbDevice> devices) {
        // Otherwise, entries are numbered from 0 and joined with "; ", as in "#0 vid=... ; #1
        // vid=...".
        if (devices.isEmpty()) {
            return "none";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < devices.size(); i++) {
            if (i > 0) {
                builder.append("; ");
            }
            builder.append("#").append(i).append(" ").append(describe(devices.get(i)));
        }
        return builder.toString();
    }

    public boolean hasPermission(UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    public void requestPermission(UsbDevice device) {
        // The system adds the device and the granted flag to this intent, so it must be mutable;
        // a mutable PendingIntent also needs an explicit intent from Android 14 on.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;

        // Setting the package on the intent means only this app's receivers get the result
        // broadcast.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                flags);
        // Returns immediately; the user's answer arrives later through the broadcast.
        usbManager.requestPermission(device, permissionIntent);
    }

    public UsbDeviceConnection openDevice(UsbDevice device) {
        // Returns null when permission is missing, and UsbManager.openDevice can also return null,
        // so callers must check for null either way.
        if (!hasPermission(device)) {
            return null;
        }
        return usbManager.openDevice(device);
    }

    /**
     * Classifies the device by its largest bulk IN max packet size across all interfaces. A size
     * of 1024 or more gives "USB3", 512 gives "USB2 HS", any smaller nonzero size gives "USB2 FS",
     * and no bulk IN endpoint gives "USB?".
     */
    public String detectUsbSpeedFromDevice(UsbDevice device) {
        int maxPacketSize = 0;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN
                        && endpoint.getMaxPacketSize() > maxPacketSize) {
                    maxPacketSize = endpoint.getMaxPacketSize();
                }
            }
        }

        if (maxPacketSize >= 1024) {
            return "USB3";
        }
        if (maxPacketSize >= 512) {
            return "USB2 HS";
        }
        if (maxPacketSize > 0) {
            return "USB2 FS";
        }
        return "USB?";
    }

    public String detectUsbGeneration(UsbDeviceConnection connection) {
        if (connection == null) {
            return "unknown";
        }
        // The raw bytes begin with the device descriptor, followed by configuration, interface and
        // endpoint descriptors.
        byte[] descriptors = connection.getRawDescriptors();
        if (descriptors == null || descriptors.length < 4) {
            return "unknown";
        }

        // bcdUSB is stored little-endian in bytes 2 and 3. For example, bytes 0x00 and 0x02 give
        // 0x0200, which is reported as "USB 2.0".
        int bcdUsb = (descriptors[3] & 0xFF) << 8 | (descriptors[2] & 0xFF);
        String generation;
        if (bcdUsb >= 0x0300) {
            generation = "USB 3.x";
        } else if (bcdUsb >= 0x0200) {
            generation = "USB 2.0";
        } else if (bcdUsb >= 0x0110) {
            generation = "USB 1.1";
        } else {
            generation = "USB 1.0";
        }

        // The declared version and the packet-size estimate come from different fields and need
        // not agree, so both are reported.
        int maxBulkInPacket = estimateBulkInMaxPacket(descriptors);
        String transferSpeed;
        if (maxBulkInPacket >= 1024) {
            transferSpeed = "USB 3.x (estimated)";
        } else if (maxBulkInPacket >= 512) {
            transferSpeed = "USB 2.0 High-Speed";
        } else if (maxBulkInPacket > 0) {
            transferSpeed = "USB 2.0/1.x";
        } else {
            transferSpeed = "unknown";
        }

        // Produces text such as "USB 2.0 High-Speed, device=USB 2.0 (bcdUSB=0x0200,
        // bulkInMaxPacket=512)".
        return String.format(Locale.US,
                "%s, device=%s (bcdUSB=0x%04X, bulkInMaxPacket=%d)",
                transferSpeed,
                generation,
                bcdUsb,
                maxBulkInPacket);
    }

    /**
     * Walks the descriptor chain, jumping ahead by each descriptor's own length byte.
     */
    private int estimateBulkInMaxPacket(byte[] descriptor) {
        int maxPacket = 0;
        int offset = 0;
        while (offset + 1 < descriptor.length) {
            int length = descriptor[offset] & 0xFF;
            // A zero length or a length running past the end stops the walk, so the loop always
            // advances and never reads out of bounds.
            if (length <= 0 || offset + length > descriptor.length) {
                break;
            }

            int type = descriptor[offset + 1] & 0xFF;
            // Type 5 is an endpoint descriptor, which needs at least 7 bytes to hold its address,
            // attributes and max packet size.
            if (type == 5 && length >= 7) {
                int address = descriptor[offset + 2] & 0xFF;
                int attributes = descriptor[offset + 3] & 0xFF;
                // Bit 7 of the address marks an IN endpoint, and attribute bits 0..1 equal to 2
                // mark a bulk transfer.
                if ((address & 0x80) != 0 && (attributes & 0x03) == 0x02) {
                    // wMaxPacketSize is little-endian; only its low 11 bits hold the size, so the
                    // upper bits are masked off. For example, 0x0200 becomes 512.
                    int packet = (descriptor[offset + 4] & 0xFF) | ((descriptor[offset + 5] & 0xFF) << 8);
                    maxPacket = Math.max(maxPacket, packet & 0x07FF);
                }
            }
            offset += length;
        }
        return maxPacket;
    }
}
