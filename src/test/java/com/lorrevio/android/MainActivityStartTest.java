/*
 * Checks the first screen and the layout switches: the idle Live screen after launch, what a
 * rotation to landscape rebuilds and keeps, the portrait overlay panels, and the landscape device
 * dock. Before rotating, the rotation test changes the theme panel, sliders, mode and loop switch,
 * so each can be read back from the new landscape views after the configuration change.
 */
package com.lorrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityStartTest extends ActivityTestBase {
    @Test
    public void launchShowsTheIdleLiveScreen() {
        launch();
        assertEquals("LIVE  IDLE", text(R.id.text_header_state));
        assertTrue(shown(R.id.live_device_section) && shown(R.id.live_settings_section) && shown(R.id.footer_live));
        assertFalse(shown(R.id.playback_file_section) || shown(R.id.playback_settings_section)
                || shown(R.id.footer_playback));
        assertTrue(text(R.id.text_status_detail).contains("open=false streaming=false recording=false"));
        assertEquals("", text(R.id.text_log));
    }

    @Test
    public void rotationRebuildsFromTheLandscapeLayoutAndKeepsState() {
        launch();
        // The theme button opens the settings panel, as the overlay test shows; it is pressed in
        // each mode, and after rotation the panel shows the playback section for the mode that was
        // active.
        click(R.id.button_theme);
        pressRight(activity.findViewById(R.id.seek_accumulation));
        click(R.id.button_mode_playback);
        click(R.id.button_theme);
        pressRight(activity.findViewById(R.id.seek_playback_speed));
        click(R.id.switch_playback_loop);
        String folder = text(R.id.text_recording_path_display);

        rotate("+land");

        assertNotNull(activity.findViewById(R.id.device_dock));
        assertEquals("PLAYBACK  MOCK", text(R.id.text_header_state));
        assertTrue(shown(R.id.settings_panel_host) && shown(R.id.playback_settings_section));
        assertTrue(text(R.id.text_display_settings_summary).contains("累帧: 39 ms"));
        // One right-key step leaves the accumulation bar at progress 38 while its label reads 39
        // ms, so the label is the progress plus one.
        assertEquals(38, ((SeekBar) activity.findViewById(R.id.seek_accumulation)).getProgress());
        assertEquals("累帧时长 39 ms", text(R.id.text_accumulation_value));
        assertEquals("回放速度 1.25x", text(R.id.text_playback_speed_value));
        // The loop switch was clicked once before rotating and reads back unchecked.
        assertFalse(((Switch) activity.findViewById(R.id.switch_playback_loop)).isChecked());
        assertEquals(folder, text(R.id.text_recording_path_display));
    }

    @Test
    public void portraitOverlayPanelsAreExclusiveAndTheScrimClosesThem() {
        launch();
        // Opening one overlay also shows the scrim; opening the other hides the first, and a tap
        // on the scrim closes the open panel and the scrim itself.
        click(R.id.button_device_panel);
        assertTrue(shown(R.id.device_panel_host) && shown(R.id.panel_scrim));
        assertEquals("收起设备", text(R.id.button_device_panel));

        click(R.id.button_theme);
        assertTrue(shown(R.id.settings_panel_host));
        assertFalse(shown(R.id.device_panel_host));

        click(R.id.panel_scrim);
        assertFalse(shown(R.id.settings_panel_host) || shown(R.id.device_panel_host) || shown(R.id.panel_scrim));
    }

    @Test
    public void landscapeDockCollapsesAndExpands() {
        RuntimeEnvironment.setQualifiers("+land");
        launch();
        assertTrue(shown(R.id.device_dock));
        // In landscape the same button folds the dock away and brings it back, and its label
        // changes to the expand text while the dock is folded.
        click(R.id.button_device_panel);
        assertFalse(shown(R.id.device_dock));
        assertEquals("展开设备", text(R.id.button_device_panel));
        click(R.id.button_device_panel);
        assertTrue(shown(R.id.device_dock));
    }
}
