package com.lorrevio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrevio.android.camera.CameraController;
import com.lorrevio.android.usb.UsbPermissionManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Launches MainActivity under Robolectric and plugs stand-in USB devices into its UsbManager. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    @After
    public void closeActivity() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** A configuration change such as a rotation: "+land" or "+port". */
    protected void rotate(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        idle();
    }

    protected CameraController camera() {
        return ReflectionHelpers.getField(activity, "cameraController");
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected String log() {
        return text(R.id.text_log);
    }

    /** A user's move of a bar by one key step, the way a hardware key moves it. */
    protected static void pressRight(SeekBar seekBar) {
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets worker threads run and their posts reach the main looper, whose clock moves on with
     * real time so that delayed loops tick too, until the condition holds.
     */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /** The first view of the type under root, with that text when text is given. */
    protected static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The system's answer to a permission request, as the app receives it. */
    protected void answerPermission(UsbDevice device, boolean granted) {
        usbManager().addOrUpdateUsbDevice(device, granted);
        activity.sendBroadcast(new Intent(UsbPermissionManager.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        idle();
    }

    /**
     * The system's answer to the app's permission request: it grants the device, then sends the
     * app's PendingIntent with the device and the granted flag filled in.
     */
    protected void grantRequest(UsbDevice device) throws PendingIntent.CanceledException {
        usbManager().addOrUpdateUsbDevice(device, true);
        List<PendingIntent> created = ReflectionHelpers.getStaticField(ShadowPendingIntent.class, "createdIntents");
        created.get(created.size() - 1).send(activity, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
    }

    /** Plugs the camera in and opens it the way a granted permission does. */
    protected UsbDevice openCamera() throws InterruptedException {
        UsbDevice camera = plugCamera(false);
        answerPermission(camera, true);
        waitUntil(() -> log().contains("USB camera opened: "));
        return camera;
    }

    /** Opens the camera and presses Start until the stream runs. */
    protected void startStream() throws InterruptedException {
        openCamera();
        click(R.id.button_start_stream);
        waitUntil(() -> log().contains("实时流已启动"));
    }

    protected static UsbDevice plugDevice(String name, int vendorId, int productId, boolean permission) {
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0xEF, 2, 1, "Lorrevio",
                "Event Camera", "1.0", new UsbConfiguration[0], null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN-" + productId;
                    }
                });
        usbManager().addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private static ShadowUsbManager usbManager() {
        return shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    protected static UsbDevice plugCamera(boolean permission) {
        return plugDevice("/dev/bus/usb/001/002", 0x04B4, 0x0101, permission);
    }
}
