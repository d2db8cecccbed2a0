/*
 * Checks switching between Live and Playback modes, and the playback controls both with no replay
 * and with the demo replay of 2880 frames. Playback timing moves by advancing the main looper's
 * clock with idleFor, so these tests need no real waiting, unlike the stream tests. Lifecycle
 * steps run directly on the controller: pause must stop the stream, and destroy must release the
 * camera and the receivers.
 */
package com.lorrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class MainActivityModeTest extends ActivityTestBase {
    private String playbackStatus() {
        return text(R.id.text_playback_status_summary);
    }

    @Test
    public void playbackModeStopsTheStreamAndKeepsTheCameraOpen() throws Exception {
        launch();
        startStream();
        // Entering playback stops the stream but leaves the camera open, and returning to Live
        // shows READY, not RUN.
        click(R.id.button_mode_playback);
        assertEquals("PLAYBACK  MOCK", text(R.id.text_header_state));
        assertTrue(shown(R.id.footer_playback) && shown(R.id.playback_placeholder));
        assertFalse(camera().updateStatistics().streaming);
        assertTrue(camera().isOpen());
        click(R.id.button_mode_live);
        assertEquals("LIVE  READY", text(R.id.text_header_state));
    }

    @Test
    public void pauseStopsTheStreamAndDestroyReleasesEverything() throws Exception {
        launch();
        startStream();
        // Pause alone stops streaming but keeps the camera; only stop and destroy close it and
        // leave no registered receivers.
        controller.pause();
        assertEquals("LIVE  READY", text(R.id.text_header_state));
        assertFalse(camera().updateStatistics().streaming);
        assertTrue(camera().isOpen());
        controller.stop().destroy();
        assertFalse(camera().isOpen());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void playbackControlsWithNoReplaySaySo() {
        launch();
        click(R.id.button_mode_playback);
        click(R.id.button_playback_play);
        assertTrue(text(R.id.text_status_detail).contains("请先加载回放示意文件"));
        click(R.id.button_playback_next);
        assertTrue(text(R.id.text_status_detail).contains("尚未加载回放示意文件"));
        click(R.id.button_playback_tail);
        assertTrue(playbackStatus().startsWith("状态: 未加载"));
        // With nothing loaded, a touch on the timeline still sets the status to frame 2880 of
        // 2880.
        activity.findViewById(R.id.playback_timeline).onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10f));
        assertTrue(playbackStatus().contains("当前帧: 2880 / 2880"));
    }

    @Test
    public void demoReplayPlaysLoopsAndSteps() {
        launch();
        click(R.id.button_mode_playback);
        click(R.id.button_load_replay);
        assertEquals("PLAYBACK  SEEK", text(R.id.text_header_state));
        assertTrue(text(R.id.text_playback_file_summary).contains("demo_capture_20260511.raw"));

        click(R.id.button_playback_play);
        assertEquals("PLAYBACK  PLAY", text(R.id.text_header_state));
        // One second of looper time is enough to move past frame 0 while playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(playbackStatus().contains("当前帧: 0 / 2880"));
        click(R.id.button_playback_play);

        // One click leaves the loop switch unchecked, as the rotation test shows; so playing from
        // frame 2879 stops at 2880, pauses, and shows SEEK instead of wrapping round.
        click(R.id.switch_playback_loop);
        click(R.id.button_playback_tail);
        click(R.id.button_playback_prev);
        assertTrue(playbackStatus().contains("当前帧: 2879 / 2880"));
        click(R.id.button_playback_play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(playbackStatus().startsWith("状态: 暂停\n当前帧: 2880 / 2880"));
        assertEquals("PLAYBACK  SEEK", text(R.id.text_header_state));

        // Head followed by next lands on frame 1, so head is frame 0 and each step moves one
        // frame.
        click(R.id.button_playback_head);
        click(R.id.button_playback_next);
        assertTrue(playbackStatus().contains("当前帧: 1 / 2880"));
    }

    @Test
    public void touchOnTheTimelineScrubs() {
        launch();
        click(R.id.button_mode_playback);
        click(R.id.button_load_replay);
        View timeline = activity.findViewById(R.id.playback_timeline);
        // A down event at half the timeline's width is consumed (returns true) and seeks to 1440,
        // half of 2880.
        float middle = timeline.getWidth() / 2f;
        assertTrue(timeline.onTouchEvent(touch(MotionEvent.ACTION_DOWN, middle)));
        timeline.onTouchEvent(touch(MotionEvent.ACTION_UP, middle));
        assertTrue(playbackStatus().contains("当前帧: 1440 / 2880"));
    }

    /**
     * Builds a one-pointer event at x with a fixed y of 10, using the current uptime as both down
     * time and event time.
     */
    private static MotionEvent touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, 10f, 0);
    }
}
