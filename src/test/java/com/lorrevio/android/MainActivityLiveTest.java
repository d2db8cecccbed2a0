/*
 * Covers the Live screen once a camera is open: the preview drawing event frames, the rates in the
 * status line, recording to a capture file, choosing the recording folder through the document
 * tree picker, and how display and sensor settings reach labels and the camera. Streaming tests go
 * through startStream, which opens the camera and presses Start. They then poll with waitUntil
 * because frames and statistics come from worker threads. Several tests rotate to landscape to
 * check that the rebuilt activity keeps the same frame bitmap, slider positions and switch states.
 */
package com.lorrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.SeekBar;
import android.widget.Switch;

import com.lorrevio.android.ui.LivePreviewView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivityLiveTest extends ActivityTestBase {
    @Test
    public void streamDrawsEventFramesAndShowsRates() throws Exception {
        launch();
        startStream();
        LivePreviewView preview = activity.findViewById(R.id.preview_view);
        // The preview's bitmap stays null until the first frame is rendered, so it is read by
        // reflection only after it appears; at least three distinct colours means the background
        // and both event polarities were drawn.
        waitUntil(() -> ReflectionHelpers.getField(preview, "frameBitmap") != null);
        Bitmap frame = ReflectionHelpers.getField(preview, "frameBitmap");
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        assertTrue("event pixels", Arrays.stream(pixels).distinct().count() >= 3);

        String status = text(R.id.text_status_detail);
        assertTrue(status.contains("resolution=640x480"));
        // The rate is parsed from the status text and must be above zero, which shows the
        // statistics were refreshed while streaming.
        Matcher rate = Pattern.compile("events=([0-9.]+) Mev/s").matcher(status);
        assertTrue(rate.find() && Double.parseDouble(rate.group(1)) > 0);
        assertEquals("LIVE  RUN", text(R.id.text_header_state));

        rotate("+land");
        // After rotation the new preview view holds the very same Bitmap instance, so the frame
        // carries across the configuration change.
        assertSame(frame, ReflectionHelpers.getField(activity.findViewById(R.id.preview_view), "frameBitmap"));
    }

    @Test
    public void startWithNoCameraOpenIsRefused() {
        launch();
        // With no open camera, Start and Record both refuse: Start in the log, Record in the
        // status detail.
        click(R.id.button_start_stream);
        assertTrue(log().contains("请先打开 USB 相机"));
        click(R.id.button_record);
        assertTrue(text(R.id.text_status_detail).contains("请先打开并启动实时流后再录制"));
    }

    @Test
    public void recordWritesTheCaptureFileAndStopStreamEndsIt() throws Exception {
        launch();
        startStream();
        click(R.id.button_record);
        assertEquals("停止录制", text(R.id.button_record));
        // The short real sleep gives worker threads time to run; moving the looper clock on by two
        // seconds then makes the timer read 00:02, so the timer follows the looper clock.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", text(R.id.text_record_timer));
        click(R.id.button_record);
        assertTrue(text(R.id.text_last_recording_path).startsWith("已保存："));

        // The folder shown on screen is where captures land, and one recording must leave exactly
        // one non-empty capture_*.raw there.
        File[] captures = new File(text(R.id.text_recording_path_display)).listFiles((dir, name) ->
                name.startsWith("capture_") && name.endsWith(".raw"));
        assertEquals(1, captures.length);
        assertTrue(captures[0].length() > 0);

        // Recording is started again so that Stop Stream has to end it too, which resets the
        // record button's label.
        click(R.id.button_record);
        click(R.id.button_stop_stream);
        waitUntil(() -> log().contains("实时流已停止"));
        assertEquals("LIVE  READY", text(R.id.text_header_state));
        assertEquals("开始录制", text(R.id.button_record));
    }

    @Test
    public void recordingFolderComesFromThePickedTree() {
        launch();
        click(R.id.button_pick_recording_dir);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());

        // A tree on the primary volume maps to a path under /storage/emulated/0; a tree on another
        // volume cannot be mapped, so the display falls back to the app's external files dir and a
        // toast says so.
        String storage = "com.android.externalstorage.documents";
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(storage, "primary:DCIM/Events")));
        assertEquals("/storage/emulated/0/DCIM/Events", text(R.id.text_recording_path_display));

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(storage, "1A2B-3C4D:Events")));
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), text(R.id.text_recording_path_display));
        assertEquals("无法使用此目录，已回退到默认路径", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void displaySettingsUpdateLabelsAndSummary() {
        launch();
        // A single right-key step on each bar gives 39 ms and 38 ms; the rotation test shows the
        // accumulation label is the bar's progress plus one.
        pressRight(activity.findViewById(R.id.seek_accumulation));
        pressRight(activity.findViewById(R.id.seek_render_interval));
        click(R.id.switch_decay);
        assertEquals("累帧时长 39 ms", text(R.id.text_accumulation_value));
        assertEquals("显示间隔 38 ms", text(R.id.text_render_interval_value));
        assertTrue(text(R.id.text_display_settings_summary).startsWith("衰减: 开启\n累帧: 39 ms\n显示间隔: 38 ms"));
    }

    @Test
    public void sensorParametersReachTheOpenCamera() throws Exception {
        launch();
        // Before any open, a change is kept and the status says it will apply once the camera
        // opens.
        pressRight(activity.findViewById(R.id.seek_bias_hpf));
        assertEquals("相机未打开，参数将在打开后生效", text(R.id.text_sensor_param_status));

        openCamera();
        SeekBar biasDiffOn = activity.findViewById(R.id.seek_bias_diff_on);
        pressRight(biasDiffOn);
        // The camera holds the bar's progress minus 80, and after rotation the rebuilt bar equals
        // the camera value plus the same 80.
        assertEquals(biasDiffOn.getProgress() - 80, camera().getParamInt("bias", "bias_diff_on", 0));
        click(R.id.switch_erc_enable);
        assertTrue(camera().getParamBool("erc", "enable", false));
        rotate("+land");
        assertEquals(camera().getParamInt("bias", "bias_diff_on", 0) + 80,
                ((SeekBar) activity.findViewById(R.id.seek_bias_diff_on)).getProgress());
        assertTrue(((Switch) activity.findViewById(R.id.switch_erc_enable)).isChecked());
        // Choosing an ETF radio button sends it at once, and the status names the type that was
        // sent.
        click(R.id.rb_etf_stc_cut);
        assertEquals("已下发: ETF type=STC_CUT_TRAIL", text(R.id.text_sensor_param_status));
    }
}
