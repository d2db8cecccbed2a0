/*
 * Exercises CameraController on its own, without the activity: opening by USB path and ids,
 * streaming into a Bitmap, statistics, the word layout of the recorded file, typed parameters, and
 * failure codes. Each test gets a fresh controller and the After hook closes it, so a test may
 * finish with the camera open or streaming. Real sleeps give the stream time to produce events
 * before frames, statistics or the file are read.
 */
package com.lorrevio.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lorrevio.android.nativebridge.NativeCameraInfo;
import com.lorrevio.android.nativebridge.NativeStatistics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    /**
     * JUnit builds a new instance for each test, so this controller carries no state from one test
     * to the next.
     */
    private final CameraController camera = new CameraController();

    @After
    public void closeCamera() {
        camera.close();
    }

    /**
     * initialize, openUsbCamera and start run in this order, and each must succeed.
     */
    private void openAndStart() {
        assertTrue(camera.initialize());
        assertTrue(camera.openUsbCamera("/dev/bus/usb/001/002", 0, 0x04B4, 0x0101));
        assertTrue(camera.start());
    }

    @Test
    public void streamRendersBothPolaritiesAndCountsEvents() throws Exception {
        openAndStart();
        // 200 ms of real time lets events build up, so the rendered frame is not blank.
        Thread.sleep(200);
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        assertTrue(camera.renderLatestFrame(bitmap));
        int[] pixels = new int[640 * 480];
        bitmap.getPixels(pixels, 0, 640, 0, 0, 640, 480);
        Set<Integer> colours = new HashSet<>();
        for (int pixel : pixels) {
            colours.add(pixel);
        }
        assertEquals("background, ON and OFF", 3, colours.size());

        NativeStatistics stats = camera.updateStatistics();
        assertTrue(stats.connected && stats.streaming);
        assertEquals(640, stats.width);
        assertEquals(480, stats.height);
        assertTrue(stats.eventsPerSecond > 0 && stats.bandwidthBytesPerSecond > 0);

        // The device list reports just the one device opened with these ids.
        NativeCameraInfo[] devices = camera.listDevices();
        assertEquals(1, devices.length);
        assertEquals(0x04B4, devices[0].vid);
        assertEquals(0x0101, devices[0].pid);
    }

    @Test
    public void recordingHoldsTheCameraWordsAndStopsGrowingAfterStop() throws Exception {
        openAndStart();
        File file = File.createTempFile("capture_", ".raw");
        assertEquals(0, camera.startRecording(file.getPath()));
        assertTrue(camera.getLastStatistics().recording);
        Thread.sleep(200);
        assertEquals(0, camera.stopRecording());
        long size = file.length();
        // The file holds a whole number of 32-bit words, read here as little-endian.
        assertTrue(size > 0 && size % 4 == 0);

        ByteBuffer words = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        boolean sawEvent = false;
        while (words.hasRemaining()) {
            int word = words.getInt();
            // The top four bits give the word type, and only 0, 1 and 8 may appear; for types 0
            // and 1, bits 18–27 must be below 640 and bits 9–17 below 480, the stream's width and
            // height.
            int type = word >>> 28;
            assertTrue(type == 0 || type == 1 || type == 8);
            if (type != 8) {
                assertTrue((word >>> 18 & 0x3FF) < 640 && (word >>> 9 & 0x1FF) < 480);
                sawEvent = true;
            }
        }
        assertTrue(sawEvent);
        // The size is checked again 100 ms after stopRecording to show nothing more is written.
        Thread.sleep(100);
        assertEquals(size, file.length());
    }

    @Test
    public void parametersComeBackWithTheirType() {
        assertTrue(camera.openUsbCamera("/dev/bus/usb/001/002", 0, 0x04B4, 0x0101));
        assertTrue(camera.setParamInt("bias", "bias_fo", -7));
        assertTrue(camera.setParamBool("erc", "enable", true));
        assertEquals(-7, camera.getParamInt("bias", "bias_fo", 0));
        assertTrue(camera.getParamBool("erc", "enable", false));
        // Reading an int as a bool returns the given default, and so does reading a key that was
        // never set.
        assertTrue("an int read as a bool gives the default", camera.getParamBool("bias", "bias_fo", true));
        assertEquals("never set", 42, camera.getParamInt("bias", "bias_hpf", 42));
    }

    @Test
    public void failuresGiveNonZeroCodes() throws Exception {
        // Start before any open fails, and both getLastStartCode and startRecording then give 8.
        assertFalse(camera.start());
        assertEquals(8, camera.getLastStartCode());
        assertEquals(8, camera.startRecording("/tmp/none.raw"));

        assertTrue(camera.openUsbCamera("/dev/bus/usb/001/002", 0, 0x04B4, 0x0101));
        // Recording while open but not started fails with a non-zero code and sets
        // lastErrorMessage; stopping then fails too.
        assertNotEquals(0, camera.startRecording(File.createTempFile("capture_", ".raw").getPath()));
        assertFalse(camera.getLastStatistics().lastErrorMessage.isEmpty());
        assertNotEquals(0, camera.stopRecording());

        // An unknown vendor and product pair is refused and leaves the controller closed.
        assertFalse(camera.openUsbCamera("/dev/bus/usb/001/003", 0, 0x1234, 0x5678));
        assertFalse(camera.isOpen());
    }
}
