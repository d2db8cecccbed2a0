/*
 * Drives MainActivity's device flow: plugging USB devices into the shadow UsbManager, scanning
 * through the portrait dialog or the landscape inline list, answering permission requests, and
 * opening or detaching the camera. Every test starts from launch() and checks results only through
 * visible text, the log view, toasts and dialog contents. Permission reaches the app in two ways,
 * so both receiver paths run: a plain broadcast through answerPermission, or the activity's own
 * latest PendingIntent sent by grantRequest.
 */
package com.lorrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityDeviceTest extends ActivityTestBase {
    @Test
    public void portraitDialogScansAsksPermissionAndOpensTheCamera() throws Exception {
        // The camera is plugged in without permission, so the dialog's scan has to request it, and
        // the log records the ids in lowercase hex without padding.
        UsbDevice camera = plugCamera(false);
        launch();
        click(R.id.button_scan_usb);
        // In portrait the scan button opens a dialog rather than an inline list, so its title,
        // scan button and list are found by text and type under the dialog's decor view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        assertNotNull(find(content, TextView.class, "设备连接"));
        find(content, Button.class, "扫描设备").performClick();
        ListView list = find(content, ListView.class, null);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(log().contains("请求 USB 权限: VID=0x4b4 PID=0x101"));

        // Selecting the row and pressing the positive button still finds no permission, so the
        // activity asks again; grantRequest then fires that newest PendingIntent with the grant,
        // and that is what opens the camera.
        list.performItemClick(null, 0, 0);
        Button open = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        open.performClick();
        assertTrue(log().contains("设备尚未授权，重新请求权限..."));
        grantRequest(camera);
        // The open finishes off the main thread, so the log is polled until the padded-hex line
        // appears rather than checked after one idle.
        waitUntil(() -> log().contains("USB camera opened: vid=0x04B4 pid=0x0101"));
        assertTrue(log().contains("USB 链路: "));
        assertTrue(text(R.id.text_live_device_summary).contains("当前打开: true"));
        assertEquals("LIVE  READY", text(R.id.text_header_state));
    }

    @Test
    public void landscapeInlineListNeedsASelectionAndOpensIt() throws Exception {
        // Permission is granted up front, so Open goes straight through once a row is selected.
        plugCamera(true);
        RuntimeEnvironment.setQualifiers("+land");
        launch();
        // Pressing Open before any scan has no selection and only raises a toast.
        click(R.id.button_open_usb);
        assertEquals("请先扫描并选择设备", ShadowToast.getTextOfLatestToast());

        click(R.id.button_scan_usb);
        ListView list = activity.findViewById(R.id.list_scanned_devices_land);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(text(R.id.text_scan_hint_land).startsWith("发现 1 个 Lorrevio 相机"));
        list.performItemClick(null, 0, 0);
        click(R.id.button_open_usb);
        waitUntil(() -> log().contains("USB camera opened: "));
        // A second scan after opening refreshes the device info text, which now includes the
        // firmware string the open camera reports.
        click(R.id.button_scan_usb);
        assertTrue(text(R.id.text_live_device_info).contains("固件: 0.1-standin"));
    }

    @Test
    public void scanWithoutACameraSaysSo() {
        RuntimeEnvironment.setQualifiers("+land");
        launch();
        click(R.id.button_scan_usb);
        assertEquals("未发现 USB 设备", text(R.id.text_scan_hint_land));
        assertTrue(log().contains("扫描完成，未发现 USB 设备"));

        // A device with other vendor and product ids counts as a USB device but not as a camera,
        // and the status detail still lists it in the inventory.
        plugDevice("/dev/bus/usb/001/009", 0x046D, 0xC52B, true);
        click(R.id.button_scan_usb);
        assertEquals("发现 USB 设备，但都不是 Lorrevio 相机", text(R.id.text_scan_hint_land));
        assertTrue(log().contains("扫描完成，发现 1 个 USB 设备，但都不是 Lorrevio 相机"));
        assertTrue(text(R.id.text_status_detail).contains("inventory=#0 vid=0x046D pid=0xC52B"));
    }

    @Test
    public void permissionAnswersOpenTheCameraOrAreRefused() throws Exception {
        UsbDevice camera = plugCamera(false);
        launch();
        // A refusal is only logged; a later grant for the same device opens it.
        answerPermission(camera, false);
        assertTrue(log().contains("USB permission denied: vid=0x04B4 pid=0x0101"));

        answerPermission(camera, true);
        waitUntil(() -> log().contains("USB camera opened: "));

        // A granted permission for a device that is not the camera is turned away instead of
        // opened.
        answerPermission(plugDevice("/dev/bus/usb/001/009", 0x046D, 0xC52B, true), true);
        assertTrue(log().contains("打开失败: 仅允许打开 Lorrevio 相机"));
    }

    @Test
    public void detachClosesTheCamera() throws Exception {
        launch();
        UsbDevice camera = openCamera();
        // The detach broadcast carries the device that was opened, and the header goes back to
        // IDLE, the state seen before any open.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        idle();
        assertTrue(log().contains("USB detached by system; please reconnect and Open again"));
        assertEquals("LIVE  IDLE", text(R.id.text_header_state));
    }

    @Test
    public void firmwareButtonLogsItsMessage() {
        launch();
        click(R.id.button_firmware);
        assertTrue(log().contains("固件升级入口已设计，等待底层升级流程接入"));
    }
}
