/*
 * Runs a one-screen Android console for a USB event camera with two modes: live capture, and a
 * playback timeline driven by a timer. USB discovery and permission go through
 * UsbPermissionManager, and a granted permission broadcast leads to openUsbDevice. That method
 * opens the USB connection and hands its file descriptor to CameraController on a worker thread.
 * Open, start and stop each run their blocking controller calls on their own thread and post the
 * result back to the main-looper handler; the workers change no activity fields themselves. A
 * render runnable copies the latest frame at the chosen interval, and updateStatus refreshes every
 * panel from one fresh statistics snapshot.
 */
package com.lorrevio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrevio.android.camera.CameraController;
import com.lorrevio.android.nativebridge.NativeCameraInfo;
import com.lorrevio.android.nativebridge.NativeStatistics;
import com.lorrevio.android.ui.LivePreviewView;
import com.lorrevio.android.ui.PlaybackTimelineView;
import com.lorrevio.android.usb.UsbPermissionManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Request code that onActivityResult matches to accept the directory returned by the
     * document-tree picker started from configureControls.
     */
    private static final int REQUEST_PICK_RECORDING_DIR = 1001;
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;
    /**
     * Both defaults are 33 ms. At one render every 33 ms the preview refreshes about 30 times a
     * second.
     */
    private static final int DEFAULT_ACCUMULATION_MS = 33;
    private static final long DEFAULT_RENDER_INTERVAL_MS = 33L;
    /**
     * appendLog drops the oldest line once the buffer exceeds this count, so at most 60 lines are
     * shown.
     */
    private static final int LOG_MAX_LINES = 60;
    /**
     * Playback timer period of 50 ms, which gives 20 ticks a second. Each tick advances progress
     * by speed × 50 ms of the timeline's duration.
     */
    private static final long PLAYBACK_TICK_MS = 50L;

    /**
     * Selects which sections are visible and which loop may run. LIVE lets renderLoop copy camera
     * frames. PLAYBACK stops the camera stream and uses the timeline ticker instead.
     */
    private enum ScreenMode {
        LIVE,
        PLAYBACK
    }

    /**
     * Main-looper handler used for every periodic runnable and for posting worker-thread results
     * back, so views and fields are touched only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CameraController cameraController = new CameraController();
    private UsbPermissionManager usbPermissionManager;

    /**
     * Connection backing the open camera. It is set only after a successful native open and closed
     * through closeUsbTransportOnly. The device name stored beside it lets openUsbDevice and the
     * detach handler recognise the same device.
     */
    private UsbDeviceConnection currentUsbConnection;
    private String currentUsbDeviceName;
    private String currentUsbDeviceDescription = "尚未打开设备";
    private String usbInventorySummary = "尚未扫描 USB";
    private String usbStatus = "USB camera: not scanned";
    private String usbLinkStatus = "unknown";
    /**
     * Result of the last native device listing. Its first entry feeds the device info panel, and
     * its length is copied into nativeDeviceCount for the summary.
     */
    private NativeCameraInfo[] nativeCameraInfos = new NativeCameraInfo[0];
    private int nativeDeviceCount;
    /**
     * While true, renderLoop keeps rescheduling itself. stopRendering clears it and also removes
     * the pending callback, so no tick runs afterwards.
     */
    private boolean rendering;
    private ScreenMode screenMode = ScreenMode.LIVE;

    private long renderIntervalMs = DEFAULT_RENDER_INTERVAL_MS;
    private int accumulationWindowMs = DEFAULT_ACCUMULATION_MS;
    private int playbackAccumulationMs = DEFAULT_ACCUMULATION_MS;
    private float playbackSpeed = 1.0f;
    private boolean playbackLoopEnabled = true;
    private boolean playbackOverlayEnabled = true;
    /**
     * Timeline model: playbackProgress is a fraction from 0 to 1 of playbackDurationMs, and the
     * shown frame index is derived from it with playbackFrameCount. These start at the same values
     * that loadMockReplay sets.
     */
    private long playbackDurationMs = 96_000L;
    private int playbackFrameCount = 2880;
    private float playbackProgress;
    private boolean playbackPlaying;
    private boolean playbackLoaded;
    private String playbackFilePath = "未加载回放文件";

    /**
     * SystemClock.elapsedRealtime at the moment recording was first seen. A value of 0 means no
     * recording, and the timer then shows 00:00.
     */
    private long recordStartElapsedRealtime;

    private LivePreviewView previewView;
    private TextView textHeaderState;
    private TextView textScreenSubtitle;
    private TextView textLiveDeviceSummary;
    private TextView textLiveDeviceInfo;
    private TextView textStreamState;
    private TextView textOverlaySummary;
    private TextView textStatusDetail;
    private TextView textDisplaySettingsSummary;
    private TextView textLiveParamSummary;
    private TextView textRecordState;
    private TextView textRecordingPathDisplay;
    private TextView textRecordTimer;
    private TextView textPlaybackHint;
    private TextView textPlaybackFileSummary;
    private TextView textPlaybackStatusSummary;
    private TextView textAccumulationValue;
    private TextView textRenderIntervalValue;
    private TextView textPlaybackSpeedValue;
    private TextView textPlaybackAccumulationValue;

    private View liveDeviceSection;
    private View playbackFileSection;
    private View liveSettingsSection;
    private View playbackSettingsSection;
    private View footerLive;
    private View footerPlayback;
    private View liveOverlayCard;
    private View playbackPlaceholder;

    private View deviceDock;
    private View devicePanelHost;
    private View settingsPanelHost;
    private View panelScrim;

    private Button buttonModeLive;
    private Button buttonModePlayback;
    private Button buttonDevicePanel;
    private Button buttonSettingsPanel;
    private Button buttonRecord;
    private Button buttonPlaybackPlay;

    private Switch switchDecay;
    private Switch switchPlaybackLoop;
    private Switch switchPlaybackOverlay;

    private SeekBar seekAccumulation;
    private SeekBar seekRenderInterval;
    private SeekBar seekPlaybackSpeed;
    private SeekBar seekPlaybackAccumulation;
    private PlaybackTimelineView playbackTimelineView;
    private Bitmap frameBitmap;

    private ProgressDialog startProgressDialog;
    private ProgressDialog openProgressDialog;
    /**
     * Guards that reject a second start or open while a worker thread is still running. The posted
     * result clears them, and so does the detach handler.
     */
    private boolean startInProgress;
    private boolean openInProgress;
    private TextView textLog;
    private ScrollView logScrollView;
    private ListView landscapeDeviceList;
    private TextView textScanHintLand;
    /**
     * Device picked in the inline landscape list. Every inline scan clears it, so Open needs a row
     * picked from the latest scan.
     */
    private UsbDevice landscapeSelectedDevice;
    /**
     * The panel flags live in fields and outlast layout rebuilds. applyPanelState applies them to
     * whichever panel views the current layout contains.
     */
    private boolean devicePanelVisible;
    private boolean settingsPanelVisible;
    private boolean deviceDockCollapsed;

    /**
     * Directory for new recordings. configureControls fills it with the app's external files
     * directory when it is empty, and the picker result replaces it.
     */
    private String recordingDir;
    private String lastRecordingFilePath;
    private TextView textLastRecordingPath;

    private SeekBar seekBiasDiffOn;
    private SeekBar seekBiasDiffOff;
    private SeekBar seekBiasDiff;
    private SeekBar seekBiasFo;
    private SeekBar seekBiasHpf;
    private SeekBar seekBiasRefr;
    private TextView textBiasDiffOnValue;
    private TextView textBiasDiffOffValue;
    private TextView textBiasDiffValue;
    private TextView textBiasFoValue;
    private TextView textBiasHpfValue;
    private TextView textBiasRefrValue;

    private Switch switchErcEnable;
    private SeekBar seekErcRate;
    private TextView textErcRateValue;

    private Switch switchEtfEnable;
    private SeekBar seekEtfThreshold;
    private TextView textEtfThresholdValue;
    private RadioGroup rgEtfType;
    private TextView textSensorParamStatus;

    /**
     * Bounded log buffer shown in textLog, newest line last.
     */
    private final LinkedList<String> logLines = new LinkedList<>();

    /**
     * Adapter of the open device dialog. It is non-null only from showDeviceDialog until cancel or
     * dismiss, so the permission receiver refreshes rows only while the dialog exists.
     */
    private BaseAdapter deviceDialogAdapter = null;
    /**
     * Scan results shared by the inline landscape list and the device dialog. Each scan clears it
     * and refills it with supported cameras only.
     */
    private final List<UsbDevice> dialogScannedDevices = new ArrayList<>();

    /**
     * Handles the two actions added in registerUsbReceiver: device detach, and the permission
     * result for requests made through UsbPermissionManager. Being registered without a handler,
     * it runs on the main thread.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Teardown runs when the detached device is the one in use. It also runs whenever
                // a connection or an open camera exists, whichever device left. It clears both
                // in-progress guards so later start or open attempts are not blocked.
                if ((device != null
                        && currentUsbDeviceName != null
                        && currentUsbDeviceName.equals(device.getDeviceName()))
                        || currentUsbConnection != null
                        || cameraController.isOpen()) {
                    startInProgress = false;
                    openInProgress = false;
                    stopRendering();
                    closeUsbConnection();
                    usbStatus = "USB detached by system; please reconnect and Open again";
                    appendLog(usbStatus);
                    updateStatus();
                }
                return;
            }
            if (!UsbPermissionManager.ACTION_USB_PERMISSION.equals(action)) {
                return;
            }
            // Without a device in the result nothing can be opened. A denial is logged, and the
            // dialog rows are redrawn so they show the device as not granted.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (device == null) {
                usbStatus = "USB permission result without device";
                updateStatus();
                return;
            }
            if (!granted) {
                usbStatus = "USB permission denied: " + usbPermissionManager.describe(device);
                appendLog(usbStatus);
                if (deviceDialogAdapter != null) deviceDialogAdapter.notifyDataSetChanged();
                updateStatus();
                return;
            }
            // A grant redraws the dialog rows and then opens the device at once. So each grant
            // after a scan that asked for several devices calls openUsbDevice, and while one open
            // runs the later calls stop at its in-progress guard.
            if (deviceDialogAdapter != null) {
                deviceDialogAdapter.notifyDataSetChanged();
            }
            openUsbDevice(device);
        }
    };

    /**
     * Runs on the handler every renderIntervalMs while rendering is true. It resizes the bitmap to
     * the stream size first. It copies a frame only in LIVE mode and only when the controller
     * reports one. It then refreshes all panels and schedules itself again.
     */
    private final Runnable renderLoop = new Runnable() {
        @Override
        public void run() {
            if (!rendering) {
                return;
            }
            ensureFrameBitmap();
            if (screenMode == ScreenMode.LIVE && cameraController.renderLatestFrame(frameBitmap)) {
                previewView.setFrameBitmap(frameBitmap);
            }
            updateStatus();
            handler.postDelayed(this, renderIntervalMs);
        }
    };

    /**
     * Refreshes the record timer once a second. It stops by itself once the statistics no longer
     * report recording.
     */
    private final Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            NativeStatistics stats = cameraController.getLastStatistics();
            // Reads the cached statistics instead of querying again; updateStatus keeps them
            // fresh.
            if (!stats.recording) {
                return;
            }
            updateRecordTimer();
            handler.postDelayed(this, 1_000L);
        }
    };

    /**
     * Advances the timeline every 50 ms while playing. If playback is no longer loaded, it stops
     * playing and redraws the summary instead of advancing.
     */
    private final Runnable playbackTicker = new Runnable() {
        @Override
        public void run() {
            if (!playbackPlaying) {
                return;
            }
            if (!playbackLoaded) {
                playbackPlaying = false;
                refreshPlaybackSummary();
                return;
            }
            // Example: speed 1.0, tick 50 ms and duration 96,000 ms give a step of about 0.00052.
            // A full pass then takes 1,920 ticks, or 96 s, and at 2.0x it takes 48 s.
            float step = (playbackSpeed * PLAYBACK_TICK_MS) / playbackDurationMs;
            playbackProgress += step;
            // At the end, looping restarts from 0. Otherwise progress is held at exactly 1 and
            // playing stops. The ticker still reposts once, and that run returns because
            // playbackPlaying is now false.
            if (playbackProgress >= 1f) {
                if (playbackLoopEnabled) {
                    playbackProgress = 0f;
                } else {
                    playbackProgress = 1f;
                    playbackPlaying = false;
                    updateStatus();
                }
            }
            syncPlaybackSeekbar();
            refreshPlaybackSummary();
            handler.postDelayed(this, PLAYBACK_TICK_MS);
        }
    };

    /**
     * Order matters. The permission manager and receiver exist before any scan can request
     * permission. The controller is initialized before installContentView reads its parameters to
     * place the sensor bars.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usbPermissionManager = new UsbPermissionManager(this);
        registerUsbReceiver();
        cameraController.initialize();
        installContentView();
    }

    /**
     * When called, rebuilds the whole layout for the new configuration. Mode, panel flags,
     * playback state and the open connection live in fields of the same activity object, so they
     * carry over.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        installContentView();
    }

    /**
     * Accepts only a successful pick that carries data. A tree that cannot be mapped to a file
     * path falls back to the app's external files directory and shows a short notice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_RECORDING_DIR && resultCode == RESULT_OK && data != null) {
            Uri treeUri = data.getData();
            if (treeUri != null) {
                String resolved = resolveTreeUriToPath(treeUri);
                if (resolved != null) {
                    recordingDir = resolved;
                } else {
                    File fallback = getExternalFilesDir(null);
                    recordingDir = fallback != null
                            ? fallback.getAbsolutePath()
                            : "/sdcard/Android/data/com.lorrevio.android/files";
                    Toast.makeText(this, "无法使用此目录，已回退到默认路径", Toast.LENGTH_SHORT).show();
                }
                if (textRecordingPathDisplay != null) {
                    textRecordingPathDisplay.setText(recordingDir);
                }
            }
        }
    }

    // Only tree URIs on primary external storage can be mapped to a file path.
    private String resolveTreeUriToPath(Uri treeUri) {
        // Example: document id primary:DCIM/rec becomes /storage/emulated/0/DCIM/rec, and primary:
        // alone maps to the storage root. An exception while reading the id yields null, the same
        // as a non-primary volume.
        try {
            String docId = DocumentsContract.getTreeDocumentId(treeUri);
            if (docId != null && docId.startsWith("primary:")) {
                String relative = docId.substring("primary:".length());
                return relative.isEmpty() ? "/storage/emulated/0" : "/storage/emulated/0/" + relative;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Leaving the foreground stops rendering, the camera stream and the playback ticker. The USB
     * connection and the open camera stay until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopRendering();
        cameraController.stop();
        stopPlayback();
        updateStatus();
    }

    /**
     * Releases what onPause keeps: the camera and USB connection, both tickers, and the receiver
     * registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        stopRendering();
        stopPlayback();
        closeUsbConnection();
        handler.removeCallbacks(recordTicker);
        handler.removeCallbacks(playbackTicker);
        unregisterReceiver(usbPermissionReceiver);
        super.onDestroy();
    }

    /**
     * Must run after every setContentView, because the old references point into the discarded
     * hierarchy. Views absent from a given layout come back null. Later code null-checks the
     * optional ones, such as the dock, panel hosts, scrim and landscape list.
     */
    private void bindViews() {
        previewView = findViewById(R.id.preview_view);
        textHeaderState = findViewById(R.id.text_header_state);
        textScreenSubtitle = findViewById(R.id.text_screen_subtitle);
        textLiveDeviceSummary = findViewById(R.id.text_live_device_summary);
        textLiveDeviceInfo = findViewById(R.id.text_live_device_info);
        textStreamState = findViewById(R.id.text_stream_state);
        textOverlaySummary = findViewById(R.id.text_overlay_summary);
        textStatusDetail = findViewById(R.id.text_status_detail);
        textDisplaySettingsSummary = findViewById(R.id.text_display_settings_summary);
        textLiveParamSummary = findViewById(R.id.text_live_param_summary);
        textRecordState = findViewById(R.id.text_record_state);
        textRecordTimer = findViewById(R.id.text_record_timer);
        textPlaybackHint = findViewById(R.id.text_playback_hint);
        textPlaybackFileSummary = findViewById(R.id.text_playback_file_summary);
        textPlaybackStatusSummary = findViewById(R.id.text_playback_status_summary);
        textAccumulationValue = findViewById(R.id.text_accumulation_value);
        textRenderIntervalValue = findViewById(R.id.text_render_interval_value);
        textPlaybackSpeedValue = findViewById(R.id.text_playback_speed_value);
        textPlaybackAccumulationValue = findViewById(R.id.text_playback_accumulation_value);

        liveDeviceSection = findViewById(R.id.live_device_section);
        playbackFileSection = findViewById(R.id.playback_file_section);
        liveSettingsSection = findViewById(R.id.live_settings_section);
        playbackSettingsSection = findViewById(R.id.playback_settings_section);
        footerLive = findViewById(R.id.footer_live);
        footerPlayback = findViewById(R.id.footer_playback);
        liveOverlayCard = findViewById(R.id.live_overlay_card);
        playbackPlaceholder = findViewById(R.id.playback_placeholder);

        deviceDock = findViewById(R.id.device_dock);
        devicePanelHost = findViewById(R.id.device_panel_host);
        settingsPanelHost = findViewById(R.id.settings_panel_host);
        panelScrim = findViewById(R.id.panel_scrim);

        buttonModeLive = findViewById(R.id.button_mode_live);
        buttonModePlayback = findViewById(R.id.button_mode_playback);
        buttonDevicePanel = findViewById(R.id.button_device_panel);
        buttonSettingsPanel = findViewById(R.id.button_theme);
        buttonRecord = findViewById(R.id.button_record);
        buttonPlaybackPlay = findViewById(R.id.button_playback_play);

        switchDecay = findViewById(R.id.switch_decay);
        switchPlaybackLoop = findViewById(R.id.switch_playback_loop);
        switchPlaybackOverlay = findViewById(R.id.switch_playback_overlay);

        seekAccumulation = findViewById(R.id.seek_accumulation);
        seekRenderInterval = findViewById(R.id.seek_render_interval);
        seekPlaybackSpeed = findViewById(R.id.seek_playback_speed);
        seekPlaybackAccumulation = findViewById(R.id.seek_playback_accumulation);
        playbackTimelineView = findViewById(R.id.playback_timeline);
        textLog = findViewById(R.id.text_log);
        logScrollView = findViewById(R.id.log_scroll_view);
        textRecordingPathDisplay = findViewById(R.id.text_recording_path_display);
        textLastRecordingPath = findViewById(R.id.text_last_recording_path);
        landscapeDeviceList = findViewById(R.id.list_scanned_devices_land);
        textScanHintLand = findViewById(R.id.text_scan_hint_land);

        seekBiasDiffOn = findViewById(R.id.seek_bias_diff_on);
        seekBiasDiffOff = findViewById(R.id.seek_bias_diff_off);
        seekBiasDiff = findViewById(R.id.seek_bias_diff);
        seekBiasFo = findViewById(R.id.seek_bias_fo);
        seekBiasHpf = findViewById(R.id.seek_bias_hpf);
        seekBiasRefr = findViewById(R.id.seek_bias_refr);
        textBiasDiffOnValue = findViewById(R.id.text_bias_diff_on_value);
        textBiasDiffOffValue = findViewById(R.id.text_bias_diff_off_value);
        textBiasDiffValue = findViewById(R.id.text_bias_diff_value);
        textBiasFoValue = findViewById(R.id.text_bias_fo_value);
        textBiasHpfValue = findViewById(R.id.text_bias_hpf_value);
        textBiasRefrValue = findViewById(R.id.text_bias_refr_value);

        switchErcEnable = findViewById(R.id.switch_erc_enable);
        seekErcRate = findViewById(R.id.seek_erc_rate);
        textErcRateValue = findViewById(R.id.text_erc_rate_value);

        switchEtfEnable = findViewById(R.id.switch_etf_enable);
        seekEtfThreshold = findViewById(R.id.seek_etf_threshold);
        textEtfThresholdValue = findViewById(R.id.text_etf_threshold_value);
        rgEtfType = findViewById(R.id.rg_etf_type);
        textSensorParamStatus = findViewById(R.id.text_sensor_param_status);
    }

    /**
     * Attaches listeners and seeds every control from the fields, so calling it again after a
     * rebuild restores the same values. Required controls are used directly. Optional ones are
     * looked up and skipped when the layout lacks them.
     */
    private void configureControls() {
        View.OnClickListener openDeviceDialog = v -> showDeviceDialog();

        // When the layout has the inline device list, Scan and Open work in place; otherwise both
        // open the device dialog.
        View scanBtn = findViewById(R.id.button_scan_usb);
        if (scanBtn != null) scanBtn.setOnClickListener(v -> {
            if (landscapeDeviceList != null) {
                scanDevicesInline();
            } else {
                showDeviceDialog();
            }
        });
        View openBtn = findViewById(R.id.button_open_usb);
        if (openBtn != null) openBtn.setOnClickListener(v -> {
            // An inline open needs a selected row and granted permission. Without permission it
            // asks again and stops, and the grant broadcast later performs the open through the
            // receiver.
            if (landscapeDeviceList != null) {
                if (landscapeSelectedDevice == null) {
                    Toast.makeText(this, "请先扫描并选择设备", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!usbPermissionManager.hasPermission(landscapeSelectedDevice)) {
                    appendLog("设备尚未授权，重新请求权限...");
                    usbPermissionManager.requestPermission(landscapeSelectedDevice);
                    Toast.makeText(this, "请在系统弹窗中授权", Toast.LENGTH_SHORT).show();
                    return;
                }
                openUsbDevice(landscapeSelectedDevice);
            } else {
                showDeviceDialog();
            }
        });

        findViewById(R.id.button_start_stream).setOnClickListener(v -> startStream());
        findViewById(R.id.button_stop_stream).setOnClickListener(v -> stopStream());
        View fwBtn = findViewById(R.id.button_firmware);
        if (fwBtn != null) fwBtn.setOnClickListener(v -> {
            appendLog("固件升级入口已设计，等待底层升级流程接入");
            usbStatus = "固件升级入口已设计，等待底层升级流程接入";
            updateStatus();
        });
        findViewById(R.id.button_load_replay).setOnClickListener(v -> loadMockReplay());

        // With a dock or a panel host the button toggles it. Without a dock and without a panel
        // host it falls back to the dialog.
        if (buttonDevicePanel != null) {
            buttonDevicePanel.setOnClickListener(v -> {
                if (deviceDock != null || devicePanelHost != null) {
                    toggleDevicePanel();
                } else {
                    showDeviceDialog();
                }
            });
        }
        if (buttonSettingsPanel != null) {
            buttonSettingsPanel.setOnClickListener(v -> toggleSettingsPanel());
        }
        if (panelScrim != null) {
            panelScrim.setOnClickListener(v -> closeTransientPanels());
        }
        buttonModeLive.setOnClickListener(v -> switchMode(ScreenMode.LIVE));
        buttonModePlayback.setOnClickListener(v -> switchMode(ScreenMode.PLAYBACK));
        buttonRecord.setOnClickListener(v -> toggleRecording());

        findViewById(R.id.button_playback_head).setOnClickListener(v -> setPlaybackProgress(0f));
        findViewById(R.id.button_playback_tail).setOnClickListener(v -> setPlaybackProgress(1f));
        findViewById(R.id.button_playback_prev).setOnClickListener(v -> stepPlayback(-1));
        findViewById(R.id.button_playback_next).setOnClickListener(v -> stepPlayback(1));
        buttonPlaybackPlay.setOnClickListener(v -> togglePlayback());

        // Toggling decay only updates the summary text here.
        switchDecay.setOnCheckedChangeListener((buttonView, isChecked) -> refreshDisplaySettingsSummary());
        switchPlaybackLoop.setChecked(playbackLoopEnabled);
        switchPlaybackOverlay.setChecked(playbackOverlayEnabled);
        switchPlaybackLoop.setOnCheckedChangeListener((buttonView, isChecked) -> {
            playbackLoopEnabled = isChecked;
            refreshPlaybackSummary();
        });
        switchPlaybackOverlay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            playbackOverlayEnabled = isChecked;
            refreshPlaybackSummary();
        });

        // Progress 0..119 maps to 1..120 ms. The default progress of 32 gives 33 ms. Each bar and
        // its label start from the stored value, so a rebuild keeps them. The progress is set
        // before the listener is attached, so no callback fires here.
        seekAccumulation.setMax(119);
        seekAccumulation.setProgress(accumulationWindowMs - 1);
        textAccumulationValue.setText(String.format(Locale.US, "累帧时长 %d ms", accumulationWindowMs));
        seekAccumulation.setOnSeekBarChangeListener(new SimpleSeekListener() {
            @Override
            protected void onValueChanged(int progress, boolean fromUser) {
                accumulationWindowMs = progress + 1;
                textAccumulationValue.setText(String.format(Locale.US,
                        "累帧时长 %d ms", accumulationWindowMs));
                refreshDisplaySettingsSummary();
            }
        });

        // Progress 0..104 maps to 16..120 ms; the default 33 ms is progress 17.
        seekRenderInterval.setMax(104);
        seekRenderInterval.setProgress((int) renderIntervalMs - 16);
        textRenderIntervalValue.setText(String.format(Locale.US, "显示间隔 %d ms", renderIntervalMs));
        seekRenderInterval.setOnSeekBarChangeListener(new SimpleSeekListener() {
            @Override
            protected void onValueChanged(int progress, boolean fromUser) {
                renderIntervalMs = progress + 16L;
                textRenderIntervalValue.setText(String.format(Locale.US,
                        "显示间隔 %d ms", renderIntervalMs));
                refreshDisplaySettingsSummary();
                // Reposts the loop at once so the new interval applies without waiting out the
                // delay already queued. Removing first keeps a single pending loop.
                if (rendering) {
                    handler.removeCallbacks(renderLoop);
                    handler.post(renderLoop);
                }
            }
        });

        // Progress 0..15 maps to 0.25..4.0x in quarter steps; 1.0x is progress 3.
        seekPlaybackSpeed.setMax(15);
        seekPlaybackSpeed.setProgress(Math.round(playbackSpeed / 0.25f) - 1);
        textPlaybackSpeedValue.setText(String.format(Locale.US, "回放速度 %.2fx", playbackSpeed));
        seekPlaybackSpeed.setOnSeekBarChangeListener(new SimpleSeekListener() {
            @Override
            protected void onValueChanged(int progress, boolean fromUser) {
                playbackSpeed = 0.25f * (progress + 1);
                textPlaybackSpeedValue.setText(String.format(Locale.US,
                        "回放速度 %.2fx", playbackSpeed));
                refreshPlaybackSummary();
            }
        });

        // Same 1..120 ms mapping as the live accumulation bar, kept in a separate field.
        seekPlaybackAccumulation.setMax(119);
        seekPlaybackAccumulation.setProgress(playbackAccumulationMs - 1);
        textPlaybackAccumulationValue.setText(String.format(Locale.US, "回放累帧 %d ms", playbackAccumulationMs));
        seekPlaybackAccumulation.setOnSeekBarChangeListener(new SimpleSeekListener() {
            @Override
            protected void onValueChanged(int progress, boolean fromUser) {
                playbackAccumulationMs = progress + 1;
                textPlaybackAccumulationValue.setText(String.format(Locale.US,
                        "回放累帧 %d ms", playbackAccumulationMs));
                refreshPlaybackSummary();
            }
        });

        // Only changes reported as coming from the user move the progress; the rest are ignored.
        playbackTimelineView.setOnScrubChangeListener((progress, fromUser) -> {
            if (fromUser) {
                playbackProgress = progress;
                refreshPlaybackSummary();
            }
        });

        // The directory is defaulted only when empty, so a picked directory survives later
        // rebuilds.
        if (recordingDir == null || recordingDir.isEmpty()) {
            File ext = getExternalFilesDir(null);
            recordingDir = ext != null
                    ? ext.getAbsolutePath()
                    : "/sdcard/Android/data/com.lorrevio.android/files";
        }
        if (textRecordingPathDisplay != null) {
            textRecordingPathDisplay.setText(recordingDir);
        }
        // Asks for read and write grants on the chosen tree. The result comes back in
        // onActivityResult under REQUEST_PICK_RECORDING_DIR.
        View pickBtn = findViewById(R.id.button_pick_recording_dir);
        if (pickBtn != null) {
            pickBtn.setOnClickListener(v -> {
                Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(pickIntent, REQUEST_PICK_RECORDING_DIR);
            });
        }

        configureSensorParamControls();
    }

    /**
     * Seeds each sensor control from the camera's current parameter, falling back to a default
     * where it cannot be read. Every value is set before its listener is attached, so seeding
     * sends nothing. All writes go through applySensorParam.
     */
    private void configureSensorParamControls() {
        // Each bar spans max − min steps and starts at the open camera's value, else at bias value
        // 0. Example: bias_diff_on −80..145 gives max 225 and starting progress 80. At 0, bias_fo
        // starts at its right end and bias_hpf at its left end.
        setupBiasSeekBar(seekBiasDiffOn, textBiasDiffOnValue, "bias_diff_on", -80, 145);
        setupBiasSeekBar(seekBiasDiffOff, textBiasDiffOffValue, "bias_diff_off", -30, 200);
        setupBiasSeekBar(seekBiasDiff, textBiasDiffValue, "bias_diff", -25, 23);
        setupBiasSeekBar(seekBiasFo, textBiasFoValue, "bias_fo", -20, 0);
        setupBiasSeekBar(seekBiasHpf, textBiasHpfValue, "bias_hpf", 0, 120);
        setupBiasSeekBar(seekBiasRefr, textBiasRefrValue, "bias_refr", -20, 235);

        // The switch starts from the camera's value, defaulting to off. A toggle is sent whether
        // or not it came from a touch.
        if (switchErcEnable != null) {
            switchErcEnable.setChecked(cameraController.getParamBool("erc", "enable", false));
            switchErcEnable.setOnCheckedChangeListener((buttonView, isChecked) ->
                    applySensorParam(() -> cameraController.setParamBool("erc", "enable", isChecked),
                            "ERC enable=" + isChecked));
        }
        if (seekErcRate != null) {
            // The ERC rate bar covers 0..320 and starts at the open camera's rate, else at its
            // maximum. The label is set by hand because no callback fires before the listener
            // exists.
            int rate = cameraController.getParamInt("erc", "max_event_rate", 320);
            seekErcRate.setMax(320);
            seekErcRate.setProgress(rate);
            if (textErcRateValue != null) textErcRateValue.setText(String.format(Locale.US, "最大速率  %d MEv/s", rate));
            seekErcRate.setOnSeekBarChangeListener(new SimpleSeekListener() {
                @Override
                protected void onValueChanged(int progress, boolean fromUser) {
                    if (textErcRateValue != null)
                        textErcRateValue.setText(String.format(Locale.US, "最大速率  %d MEv/s", progress));
                    // Only user moves are sent to the camera; other changes update the label
                    // alone.
                    if (fromUser)
                        applySensorParam(() -> cameraController.setParamInt("erc", "max_event_rate", progress),
                                "ERC rate=" + progress);
                }
            });
        }

        if (switchEtfEnable != null) {
            switchEtfEnable.setChecked(cameraController.getParamBool("etf", "enable", false));
            switchEtfEnable.setOnCheckedChangeListener((buttonView, isChecked) ->
                    applySensorParam(() -> cameraController.setParamBool("etf", "enable", isChecked),
                            "ETF enable=" + isChecked));
        }
        if (seekEtfThreshold != null) {
            // Progress 0..99 maps to 1..100 ms. It starts at the open camera's threshold, else at
            // progress 9, which gives 10 ms.
            int threshold = cameraController.getParamInt("etf", "threshold", 10);
            seekEtfThreshold.setMax(99);
            seekEtfThreshold.setProgress(threshold - 1);
            if (textEtfThresholdValue != null) textEtfThresholdValue.setText(String.format(Locale.US, "阈值  %d ms", threshold));
            seekEtfThreshold.setOnSeekBarChangeListener(new SimpleSeekListener() {
                @Override
                protected void onValueChanged(int progress, boolean fromUser) {
                    // Example: progress 24 sends a threshold of 25 ms.
                    int v = progress + 1;
                    if (textEtfThresholdValue != null)
                        textEtfThresholdValue.setText(String.format(Locale.US, "阈值  %d ms", v));
                    if (fromUser)
                        applySensorParam(() -> cameraController.setParamInt("etf", "threshold", v),
                                "ETF threshold=" + v);
                }
            });
        }
        // The trail option is checked before the listener exists, so startup sends nothing. Any id
        // other than the two STC buttons maps to TRAIL.
        if (rgEtfType != null) {
            rgEtfType.check(R.id.rb_etf_trail);
            rgEtfType.setOnCheckedChangeListener((group, checkedId) -> {
                String type;
                if (checkedId == R.id.rb_etf_stc_cut) type = "STC_CUT_TRAIL";
                else if (checkedId == R.id.rb_etf_stc_keep) type = "STC_KEEP_TRAIL";
                else type = "TRAIL";
                final String typeParam = type;
                applySensorParam(() -> cameraController.setParamStr("etf", "type", typeParam),
                        "ETF type=" + typeParam);
            });
        }
    }

    /**
     * Wires one bias bar. A null bar is skipped, and the label starts as name and value. Each user
     * move sends progress + minVal to the bias group. Example: bias_diff with range −25..23 at
     * progress 30 sends 5.
     */
    private void setupBiasSeekBar(SeekBar seekBar, TextView label, String paramName, int minVal, int maxVal) {
        if (seekBar == null) return;
        // Progress 0 corresponds to minVal; the bar starts at the open camera's value, else at 0.
        int start = cameraController.getParamInt("bias", paramName, 0);
        seekBar.setMax(maxVal - minVal);
        // A camera value outside the range is clamped by the SeekBar to 0 or max, while the label
        // still shows the raw value.
        seekBar.setProgress(start - minVal);
        if (label != null) label.setText(paramName + "  " + start);
        seekBar.setOnSeekBarChangeListener(new SimpleSeekListener() {
            @Override
            protected void onValueChanged(int progress, boolean fromUser) {
                int val = progress + minVal;
                if (label != null) label.setText(String.format(Locale.US, "%s  %d", paramName, val));
                if (fromUser)
                    applySensorParam(() -> cameraController.setParamInt("bias", paramName, val),
                            paramName + "=" + val);
            }
        });
    }

    /**
     * Runs a parameter write only when the camera is open. Otherwise the operation is not run and
     * only the status label changes. After a write, desc is shown as the last value sent.
     */
    private void applySensorParam(Runnable paramOp, String desc) {
        if (!cameraController.isOpen()) {
            if (textSensorParamStatus != null)
                textSensorParamStatus.setText("相机未打开，参数将在打开后生效");
            return;
        }
        paramOp.run();
        if (textSensorParamStatus != null)
            textSensorParamStatus.setText("已下发: " + desc);
    }

    /**
     * Views are bound before listeners are configured, and mode, panel visibility and summaries
     * are applied after that. In LIVE mode the last frame bitmap is handed to the new preview
     * view.
     */
    private void installContentView() {
        setContentView(R.layout.activity_main);
        bindViews();
        configureControls();
        applyModeUi();
        applyPanelState();
        refreshDisplaySettingsSummary();
        refreshPlaybackSummary();
        if (frameBitmap != null && previewView != null && screenMode == ScreenMode.LIVE) {
            previewView.setFrameBitmap(frameBitmap);
        }
        updateStatus();
    }

    /**
     * Checks run in order: camera open, not already streaming or rendering, no start in progress.
     * A non-cancelable progress dialog then stays up while cameraController.start runs on a worker
     * thread.
     */
    private void startStream() {
        if (!cameraController.isOpen()) {
            usbStatus = "请先打开 USB 相机";
            appendLog("请先打开 USB 相机");
            updateStatus();
            return;
        }
        NativeStatistics stats = cameraController.updateStatistics();
        if (stats.streaming || rendering) {
            usbStatus = "实时流已经在运行";
            appendLog("实时流已经在运行");
            updateStatus();
            return;
        }
        if (startInProgress) {
            usbStatus = "启动流程仍在进行中";
            appendLog("启动流程仍在进行中");
            updateStatus();
            return;
        }

        startInProgress = true;
        usbStatus = "正在启动实时流...";
        appendLog("正在启动实时流...");
        updateStatus();
        startProgressDialog = new ProgressDialog(this);
        startProgressDialog.setMessage("正在启动流，请稍候...");
        startProgressDialog.setCancelable(false);
        startProgressDialog.show();

        new Thread(() -> {
            boolean ok = cameraController.start();
            // Back on the main thread the guard and dialog are always cleared. A success whose
            // statistics show no stream only logs; rendering starts only when streaming is
            // reported. A failure shows the controller's start code and, if present, its last
            // error text.
            handler.post(() -> {
                startInProgress = false;
                if (startProgressDialog != null) {
                    startProgressDialog.dismiss();
                    startProgressDialog = null;
                }
                if (ok) {
                    NativeStatistics running = cameraController.getLastStatistics();
                    if (running.streaming) {
                        usbStatus = "实时流已启动";
                        appendLog("实时流已启动");
                        startRendering();
                    } else {
                        usbStatus = "实时流已停止";
                        appendLog("启动后被立即停止");
                    }
                } else {
                    int code = cameraController.getLastStartCode();
                    NativeStatistics running = cameraController.getLastStatistics();
                    String msg = running.lastErrorMessage == null ? "" : running.lastErrorMessage;
                    usbStatus = msg.isEmpty()
                            ? String.format(Locale.US, "Start failed (code=%d)", code)
                            : String.format(Locale.US, "Start failed (code=%d): %s", code, msg);
                    appendLog(usbStatus);
                    Toast.makeText(this, "启动失败: " + usbStatus, Toast.LENGTH_LONG).show();
                }
                updateStatus();
            });
        }, "lorrevio-start-thread").start();
    }

    /**
     * Rendering stops at once on the main thread. Recording, if the cached statistics show it, and
     * then the stream are stopped on a worker, and the dialog closes when that finishes.
     */
    private void stopStream() {
        startInProgress = false;
        stopRendering();

        ProgressDialog stopDialog = new ProgressDialog(this);
        stopDialog.setMessage("正在停止流，请稍候...");
        stopDialog.setCancelable(false);
        stopDialog.show();

        new Thread(() -> {
            NativeStatistics stats = cameraController.getLastStatistics();
            if (stats.recording) {
                cameraController.stopRecording();
            }
            cameraController.stop();
            handler.post(() -> {
                stopDialog.dismiss();
                usbStatus = "实时流已停止";
                appendLog("实时流已停止");
                updateStatus();
            });
        }, "lorrevio-stop-thread").start();
    }

    /**
     * A second call while rendering would otherwise queue a second renderLoop and double the
     * refresh rate.
     */
    private void startRendering() {
        if (rendering) {
            return;
        }
        rendering = true;
        handler.post(renderLoop);
    }

    private void stopRendering() {
        rendering = false;
        handler.removeCallbacks(renderLoop);
    }

    private void stopPlayback() {
        playbackPlaying = false;
        handler.removeCallbacks(playbackTicker);
        refreshPlaybackSummary();
    }

    /**
     * Takes the stream size from the cached statistics, falling back to 640 × 480 while the size
     * is still 0. The bitmap is replaced only when the size changes, for example from 640 × 480 to
     * 1280 × 720.
     */
    private void ensureFrameBitmap() {
        NativeStatistics stats = cameraController.getLastStatistics();
        int width = stats.width > 0 ? stats.width : DEFAULT_WIDTH;
        int height = stats.height > 0 ? stats.height : DEFAULT_HEIGHT;
        if (frameBitmap == null
                || frameBitmap.getWidth() != width
                || frameBitmap.getHeight() != height) {
            frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Queries fresh statistics once and passes them to each panel, so all panels show the same
     * snapshot. Rates are scaled for display: 7,800,000 events/s shows as 7.80 Mev/s, and
     * 52,428,800 B/s as 50.00 MB/s.
     */
    private void updateStatus() {
        NativeStatistics stats = cameraController.updateStatistics();
        refreshHeader(stats);
        refreshLivePanel(stats);
        refreshDisplaySettingsSummary();
        refreshRecordUi(stats);
        refreshPlaybackSummary();

        String text = String.format(Locale.US,
                "status=%s\nusbLink=%s\ninventory=%s\nopen=%s streaming=%s recording=%s\n"
                        + "resolution=%dx%d  events=%.2f Mev/s  bandwidth=%.2f MB/s\nlastError=%s",
                usbStatus,
                usbLinkStatus,
                usbInventorySummary,
                cameraController.isOpen(),
                stats.streaming,
                stats.recording,
                stats.width,
                stats.height,
                stats.eventsPerSecond / 1_000_000.0,
                stats.bandwidthBytesPerSecond / 1024.0 / 1024.0,
                sanitize(stats.lastErrorMessage));
        textStatusDetail.setText(text);
    }

    /**
     * The three-argument registerReceiver and RECEIVER_NOT_EXPORTED exist only from API 33
     * (TIRAMISU); older versions use the two-argument form.
     */
    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter(UsbPermissionManager.ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbPermissionReceiver, filter);
        }
    }

    /**
     * Refreshes the native device list and the USB inventory text, and describes the first
     * supported camera. It requests no permission and opens nothing.
     */
    private void scanUsbCamera() {
        List<UsbDevice> allUsbDevices = usbPermissionManager.listDevices();
        List<UsbDevice> candidates = usbPermissionManager.listSupportedEventCameras();
        nativeCameraInfos = cameraController.listDevices();
        nativeDeviceCount = nativeCameraInfos.length;
        usbInventorySummary = usbPermissionManager.describeDevices(allUsbDevices);
        usbLinkStatus = "unknown";
        if (candidates.isEmpty()) {
            usbStatus = "未发现可打开的 Lorrevio 相机; all USB devices: " + usbInventorySummary;
            currentUsbDeviceDescription = allUsbDevices.isEmpty() ? "未发现 USB 设备" : "检测到 USB 设备，但都不是 Lorrevio 相机";
        } else {
            UsbDevice first = candidates.get(0);
            currentUsbDeviceDescription = usbPermissionManager.describe(first);
            usbStatus = "已发现 Lorrevio 相机: " + usbPermissionManager.describe(first)
                    + "; all USB devices: " + usbInventorySummary;
        }
        appendLog(usbStatus);
        updateStatus();
    }

    /**
     * Opens the first supported camera. Without permission it only requests it and returns, and
     * the grant broadcast then calls openUsbDevice.
     */
    private void openFirstUsbCamera() {
        nativeCameraInfos = cameraController.listDevices();
        nativeDeviceCount = nativeCameraInfos.length;
        List<UsbDevice> candidates = usbPermissionManager.listSupportedEventCameras();
        if (candidates.isEmpty()) {
            List<UsbDevice> allUsbDevices = usbPermissionManager.listDevices();
            usbStatus = allUsbDevices.isEmpty()
                    ? "未发现 USB 设备"
                    : "检测到 USB 设备，但没有可打开的 Lorrevio 相机: "
                    + usbPermissionManager.describeDevices(allUsbDevices);
            usbLinkStatus = "unknown";
            currentUsbDeviceDescription = allUsbDevices.isEmpty()
                    ? "没有可打开的 USB 设备"
                    : "仅允许打开 Lorrevio 相机";
            appendLog(usbStatus);
            updateStatus();
            return;
        }

        UsbDevice device = candidates.get(0);
        currentUsbDeviceDescription = usbPermissionManager.describe(device);
        if (!usbPermissionManager.hasPermission(device)) {
            usbStatus = "Requesting USB permission: " + usbPermissionManager.describe(device);
            usbPermissionManager.requestPermission(device);
            updateStatus();
            return;
        }
        openUsbDevice(device);
    }

    /**
     * Opens a Lorrevio camera off the main thread. The checks run in order: null device, not a
     * supported camera, same device already open, another open in progress. Only the last two
     * leave the current connection untouched without a message in the log.
     */
    private void openUsbDevice(UsbDevice device) {
        if (device == null) {
            usbStatus = "打开失败: 设备为空";
            appendLog(usbStatus);
            updateStatus();
            return;
        }

        if (!usbPermissionManager.isSupportedEventCamera(device)) {
            usbStatus = "打开失败: 仅允许打开 Lorrevio 相机, 当前设备="
                    + usbPermissionManager.describe(device);
            currentUsbDeviceDescription = "检测到非 Lorrevio 设备，已拒绝打开";
            appendLog(usbStatus);
            Toast.makeText(this, usbStatus, Toast.LENGTH_LONG).show();
            updateStatus();
            return;
        }

        if (currentUsbConnection != null
                && currentUsbDeviceName != null
                && currentUsbDeviceName.equals(device.getDeviceName())
                && cameraController.isOpen()) {
            usbStatus = "USB camera already opened: " + usbPermissionManager.describe(device);
            updateStatus();
            return;
        }

        if (openInProgress) {
            usbStatus = "USB open already in progress";
            updateStatus();
            return;
        }

        openInProgress = true;
        usbStatus = "正在初始化相机...";
        updateStatus();
        openProgressDialog = new ProgressDialog(this);
        openProgressDialog.setMessage("正在初始化相机，请稍候...");
        openProgressDialog.setCancelable(false);
        openProgressDialog.show();

        // Device details are captured before the worker starts, so the worker and the posted
        // result can use them.
        final String devName = device.getDeviceName();
        final int devVendorId = device.getVendorId();
        final int devProductId = device.getProductId();
        final String devDescription = usbPermissionManager.describe(device);
        currentUsbDeviceDescription = devDescription;

        new Thread(() -> {
            String message;
            UsbDeviceConnection localConnection = null;
            String localLinkStatus;
            boolean openedOk = false;

            // Worker steps: open the USB connection, read the link generation, then hand the file
            // descriptor to the native side. A native failure closes the new connection here, so a
            // connection reaches the main thread only after a successful open.
            localConnection = usbPermissionManager.openDevice(device);
            if (localConnection == null) {
                message = "USB open failed: " + devDescription;
                localLinkStatus = "unknown";
            } else {
                localLinkStatus = usbPermissionManager.detectUsbGeneration(localConnection);
                openedOk = cameraController.openUsbCamera(
                        devName, localConnection.getFileDescriptor(), devVendorId, devProductId);
                if (openedOk) {
                    message = "USB camera opened: " + devDescription;
                } else {
                    message = "Native open failed: " + devDescription;
                    localConnection.close();
                    localConnection = null;
                    localLinkStatus = "unknown";
                }
            }

            final UsbDeviceConnection finalLocalConnection = localConnection;
            final String finalLocalLinkStatus = localLinkStatus;
            final boolean finalOpenedOk = openedOk;

            handler.post(() -> {
                openInProgress = false;
                if (openProgressDialog != null) {
                    openProgressDialog.dismiss();
                    openProgressDialog = null;
                }
                // On success the previous connection is closed without closing the camera, which
                // now uses the new descriptor, and the new connection is stored. On failure the
                // camera and any earlier connection are both closed, so a failed open also ends
                // the previous session.
                if (finalOpenedOk && finalLocalConnection != null) {
                    closeUsbTransportOnly();
                    currentUsbConnection = finalLocalConnection;
                    currentUsbDeviceName = devName;
                    usbLinkStatus = finalLocalLinkStatus;
                    Toast.makeText(this, "设备打开成功", Toast.LENGTH_SHORT).show();
                } else {
                    closeUsbConnection();
                    usbLinkStatus = "unknown";
                    Toast.makeText(this, "打开失败: " + message, Toast.LENGTH_LONG).show();
                }
                usbStatus = message;
                appendLog(message);
                if (finalOpenedOk) appendLog("USB 链路: " + finalLocalLinkStatus);
                // Resizes the frame bitmap to the stream size the newly opened camera reports.
                ensureFrameBitmap();
                updateStatus();
            });
        }, "lorrevio-open-thread").start();
    }

    /**
     * Closes the camera first, then the transport whose descriptor it was using.
     */
    private void closeUsbConnection() {
        if (cameraController.isOpen()) {
            cameraController.close();
        }
        closeUsbTransportOnly();
    }

    /**
     * Name and link status are cleared only when a connection existed.
     */
    private void closeUsbTransportOnly() {
        if (currentUsbConnection != null) {
            currentUsbConnection.close();
            currentUsbConnection = null;
            currentUsbDeviceName = null;
            usbLinkStatus = "unknown";
        }
    }

    /**
     * Choosing the current mode only re-applies the UI. Going to PLAYBACK stops rendering and the
     * camera stream. Going to LIVE stops the playback ticker but does not restart streaming. Any
     * real switch closes the overlay panels.
     */
    private void switchMode(ScreenMode newMode) {
        if (screenMode == newMode) {
            applyModeUi();
            applyPanelState();
            updateStatus();
            return;
        }

        if (newMode == ScreenMode.PLAYBACK) {
            stopRendering();
            cameraController.stop();
            usbStatus = "已切换到 Playback 模式，当前为交互示意界面";
        } else {
            stopPlayback();
            usbStatus = "已切换到 Live 模式";
        }
        screenMode = newMode;
        closeTransientPanels();
        applyModeUi();
        applyPanelState();
        updateStatus();
    }

    /**
     * In playback the preview becomes INVISIBLE, so it keeps its space in the layout. The overlay
     * card exists only in some layouts.
     */
    private void applyModeUi() {
        boolean live = screenMode == ScreenMode.LIVE;
        liveDeviceSection.setVisibility(live ? View.VISIBLE : View.GONE);
        playbackFileSection.setVisibility(live ? View.GONE : View.VISIBLE);
        liveSettingsSection.setVisibility(live ? View.VISIBLE : View.GONE);
        playbackSettingsSection.setVisibility(live ? View.GONE : View.VISIBLE);
        footerLive.setVisibility(live ? View.VISIBLE : View.GONE);
        footerPlayback.setVisibility(live ? View.GONE : View.VISIBLE);
        if (liveOverlayCard != null) {
            liveOverlayCard.setVisibility(live ? View.VISIBLE : View.GONE);
        }
        playbackPlaceholder.setVisibility(live ? View.GONE : View.VISIBLE);
        previewView.setVisibility(live ? View.VISIBLE : View.INVISIBLE);
        textScreenSubtitle.setText(live
                ? "Android 事件相机监控台 / Live 模式"
                : "Android 事件相机监控台 / Playback 模式（UI mock）");

        setModeButtonState(buttonModeLive, live);
        setModeButtonState(buttonModePlayback, !live);
    }

    /**
     * In a layout with a dock, the button collapses or expands it. Otherwise it opens the panel
     * host as an overlay and closes the settings panel, so one overlay shows at a time.
     */
    private void toggleDevicePanel() {
        if (deviceDock != null) {
            deviceDockCollapsed = !deviceDockCollapsed;
        } else if (devicePanelHost != null) {
            devicePanelVisible = !devicePanelVisible;
            if (devicePanelVisible) settingsPanelVisible = false;
        }
        applyPanelState();
    }

    /**
     * Scans, refills the shared list with supported cameras, and requests permission for each one
     * not yet granted. Each grant then reaches the receiver and opens that device. This list's
     * adapter is not deviceDialogAdapter, so the receiver does not refresh it.
     */
    private void scanDevicesInline() {
        scanUsbCamera();
        dialogScannedDevices.clear();
        landscapeSelectedDevice = null;

        List<UsbDevice> supported = usbPermissionManager.listSupportedEventCameras();
        List<UsbDevice> all = usbPermissionManager.listDevices();
        dialogScannedDevices.addAll(supported);

        for (UsbDevice device : dialogScannedDevices) {
            if (usbPermissionManager.isSupportedEventCamera(device)
                    && !usbPermissionManager.hasPermission(device)) {
                appendLog("请求 USB 权限: VID=0x" + Integer.toHexString(device.getVendorId())
                        + " PID=0x" + Integer.toHexString(device.getProductId()));
                usbPermissionManager.requestPermission(device);
            }
        }

        if (dialogScannedDevices.isEmpty()) {
            appendLog(all.isEmpty()
                    ? "扫描完成，未发现 USB 设备"
                    : "扫描完成，发现 " + all.size() + " 个 USB 设备，但都不是 Lorrevio 相机");
        } else {
            appendLog("扫描完成，发现 " + dialogScannedDevices.size() + " 个 Lorrevio 相机");
        }

        // Without the inline list the scan still logs and requests permissions, but shows nothing.
        if (landscapeDeviceList == null) return;

        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return dialogScannedDevices.size(); }
            @Override public UsbDevice getItem(int pos) { return dialogScannedDevices.get(pos); }
            @Override public long getItemId(int pos) { return pos; }
            @Override public View getView(int pos, View convertView, ViewGroup parent) {
                LinearLayout item = new LinearLayout(MainActivity.this);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setPadding(dp(12), dp(8), dp(12), dp(8));
                UsbDevice d = dialogScannedDevices.get(pos);
                boolean authed = usbPermissionManager.hasPermission(d);

                // Row color and mark reflect the permission state at the moment the row is drawn.
                int textColor = authed ? 0xFF4ADE80 : 0xFFEF4444;
                TextView title = new TextView(MainActivity.this);
                String name = d.getProductName();
                if (name == null || name.isEmpty()) name = "未知设备";
                title.setText(name + (authed ? "  ✓ 已授权" : "  ✗ 未授权"));
                title.setTextColor(textColor);
                title.setTextSize(13f);
                item.addView(title);

                TextView info = new TextView(MainActivity.this);
                // The serial number is only readable once USB permission is granted.
                String sn = null;
                if (authed) {
                    try { sn = d.getSerialNumber(); } catch (Exception ignored) {}
                }
                info.setText(String.format(Locale.US,
                        "VID=0x%04X  PID=0x%04X%s",
                        d.getVendorId(), d.getProductId(),
                        (sn != null && !sn.isEmpty()) ? "  S/N=" + sn : ""));
                info.setTextColor(0xFF8FA5BE);
                info.setTextSize(11f);
                item.addView(info);
                return item;
            }
        };
        landscapeDeviceList.setAdapter(adapter);
        landscapeDeviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        landscapeDeviceList.setOnItemClickListener((parent, view, position, id) ->
                landscapeSelectedDevice = dialogScannedDevices.get(position));

        if (textScanHintLand != null) {
            if (dialogScannedDevices.isEmpty()) {
                textScanHintLand.setText(all.isEmpty() ? "未发现 USB 设备" : "发现 USB 设备，但都不是 Lorrevio 相机");
                landscapeDeviceList.setVisibility(View.GONE);
            } else {
                textScanHintLand.setText("发现 " + dialogScannedDevices.size() + " 个 Lorrevio 相机，点击选择后打开");
                landscapeDeviceList.setVisibility(View.VISIBLE);
            }
        } else {
            landscapeDeviceList.setVisibility(dialogScannedDevices.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds a scan, select and open dialog over the shared scan list. The adapter is published in
     * deviceDialogAdapter so permission results can redraw the rows; it is cleared on cancel or
     * dismiss.
     */
    private void showDeviceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("设备连接");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        layout.setPadding(pad, pad / 2, pad, 0);

        Button btnScan = new Button(this);
        btnScan.setText("扫描设备");
        btnScan.setBackgroundResource(R.drawable.bg_primary_button);
        btnScan.setTextColor(Color.WHITE);
        btnScan.setAllCaps(false);
        layout.addView(btnScan);

        TextView tvScanHint = new TextView(this);
        tvScanHint.setText("点击扫描后在列表中选择设备，再点击打开");
        tvScanHint.setTextColor(0xFF8FA5BE);
        tvScanHint.setTextSize(12f);
        tvScanHint.setPadding(0, dp(6), 0, 0);
        layout.addView(tvScanHint);

        ListView deviceList = new ListView(this);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(260));
        listParams.topMargin = dp(8);
        deviceList.setLayoutParams(listParams);
        deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        layout.addView(deviceList);

        deviceDialogAdapter = new BaseAdapter() {
            @Override public int getCount() { return dialogScannedDevices.size(); }
            @Override public UsbDevice getItem(int pos) { return dialogScannedDevices.get(pos); }
            @Override public long getItemId(int pos) { return pos; }
            @Override public View getView(int pos, View convertView, ViewGroup parent) {
                LinearLayout item = new LinearLayout(MainActivity.this);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setPadding(dp(12), dp(10), dp(12), dp(10));
                UsbDevice d = dialogScannedDevices.get(pos);

                boolean authed = usbPermissionManager.hasPermission(d);
                int textColor = authed ? 0xFF4ADE80 : 0xFFEF4444;

                TextView title = new TextView(MainActivity.this);
                String name = d.getProductName();
                if (name == null || name.isEmpty()) name = "未知设备";
                title.setText(name + (authed ? "  ✓ 已授权" : "  ✗ 未授权"));
                title.setTextColor(textColor);
                title.setTextSize(14f);
                title.setTypeface(null, Typeface.BOLD);
                item.addView(title);

                TextView info = new TextView(MainActivity.this);
                info.setTextSize(11f);
                info.setTextColor(0xFF8FA5BE);
                String sn = "-";
                if (authed) {
                    try { sn = d.getSerialNumber(); } catch (Exception ignored) {}
                    if (sn == null || sn.isEmpty()) sn = "-";
                }
                String mf = d.getManufacturerName();
                if (mf == null || mf.isEmpty()) mf = "-";
                String speed = usbPermissionManager.detectUsbSpeedFromDevice(d);
                info.setText(String.format(Locale.US,
                        "VID:0x%04X  PID:0x%04X  [%s]\nSN:%s  厂商:%s",
                        d.getVendorId(), d.getProductId(), speed, sn, mf));
                item.addView(info);
                return item;
            }
        };
        deviceList.setAdapter(deviceDialogAdapter);

        builder.setView(layout);
        builder.setNegativeButton("取消", (d, w) -> { deviceDialogAdapter = null; });
        // A null listener here lets onShow install its own click handler, which does not dismiss
        // automatically, so the dialog stays up while permission is still missing.
        builder.setPositiveButton("打开", null);

        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> { deviceDialogAdapter = null; });

        // One-element array so the lambdas below can change the selection.
        final UsbDevice[] selectedDevice = new UsbDevice[]{null};

        deviceList.setOnItemClickListener((parent, view, position, id) -> {
            if (position < dialogScannedDevices.size()) {
                selectedDevice[0] = dialogScannedDevices.get(position);
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveButton != null) positiveButton.setEnabled(true);
            }
        });

        // A rescan clears the selection and disables Open until a new row is picked. Supported
        // cameras that lack permission get a request straight away.
        btnScan.setOnClickListener(v -> {
            scanUsbCamera();
            dialogScannedDevices.clear();
            selectedDevice[0] = null;
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) positiveButton.setEnabled(false);

            List<UsbDevice> supported = usbPermissionManager.listSupportedEventCameras();
            List<UsbDevice> all = usbPermissionManager.listDevices();
            dialogScannedDevices.addAll(supported);

            for (UsbDevice device : dialogScannedDevices) {
                if (usbPermissionManager.isSupportedEventCamera(device)
                        && !usbPermissionManager.hasPermission(device)) {
                    appendLog("请求 USB 权限: VID=0x" + Integer.toHexString(device.getVendorId())
                            + " PID=0x" + Integer.toHexString(device.getProductId()));
                    usbPermissionManager.requestPermission(device);
                }
            }

            deviceDialogAdapter.notifyDataSetChanged();
            if (dialogScannedDevices.isEmpty()) {
                tvScanHint.setText(all.isEmpty() ? "未发现 USB 设备" : "发现 USB 设备，但都不是 Lorrevio 相机");
                appendLog(all.isEmpty() ? "扫描完成，未发现 USB 设备"
                        : "扫描完成，发现 " + all.size() + " 个 USB 设备，但都不是 Lorrevio 相机");
            } else {
                tvScanHint.setText("发现 " + dialogScannedDevices.size() + " 个 Lorrevio 相机，正在自动申请权限...");
                appendLog("扫描完成，发现 " + dialogScannedDevices.size() + " 个 Lorrevio 相机");
            }
        });

        dialog.setOnShowListener(d -> {
            // Open starts disabled and is enabled by picking a row; it dismisses the dialog only
            // once permission is granted.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                UsbDevice device = selectedDevice[0];
                if (device == null) return;
                if (!usbPermissionManager.hasPermission(device)) {
                    appendLog("设备尚未授权，重新请求权限...");
                    usbPermissionManager.requestPermission(device);
                    Toast.makeText(this, "请在系统弹窗中授权", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                openUsbDevice(device);
            });
        });

        dialog.show();
    }

    /**
     * Example: with density 2.0, dp(12) gives 24 px.
     */
    private int dp(int dpValue) {
        return Math.round(dpValue * getResources().getDisplayMetrics().density);
    }

    /**
     * The timestamp is the device's local time as HH:mm:ss. The scroll is posted so it runs after
     * the new text is laid out. Lines are buffered even while textLog is absent.
     */
    private void appendLog(String msg) {
        String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        logLines.add(ts + "  " + msg);
        if (logLines.size() > LOG_MAX_LINES) {
            logLines.removeFirst();
        }
        if (textLog != null) {
            textLog.setText(TextUtils.join("\n", logLines));
            if (logScrollView != null) {
                logScrollView.post(() -> logScrollView.fullScroll(ScrollView.FOCUS_DOWN));
            }
        }
    }

    /**
     * In a layout without a settings host the toggle does nothing. Opening the settings panel
     * closes the device overlay.
     */
    private void toggleSettingsPanel() {
        if (settingsPanelHost == null) return;
        settingsPanelVisible = !settingsPanelVisible;
        if (settingsPanelVisible) {
            devicePanelVisible = false;
        }
        applyPanelState();
    }

    private void closeTransientPanels() {
        devicePanelVisible = false;
        settingsPanelVisible = false;
        applyPanelState();
    }

    /**
     * Applies the panel flags to the current layout's views. The scrim shows only while an overlay
     * host is open, and the dock does not count. The device button's label follows the dock when
     * one exists, and the overlay flag otherwise.
     */
    private void applyPanelState() {
        if (deviceDock != null) {
            deviceDock.setVisibility(deviceDockCollapsed ? View.GONE : View.VISIBLE);
        }
        if (devicePanelHost != null) {
            devicePanelHost.setVisibility(devicePanelVisible ? View.VISIBLE : View.GONE);
        }
        if (settingsPanelHost != null) {
            settingsPanelHost.setVisibility(settingsPanelVisible ? View.VISIBLE : View.GONE);
        }
        if (panelScrim != null) {
            boolean showScrim = (devicePanelHost != null && devicePanelVisible)
                    || (settingsPanelHost != null && settingsPanelVisible);
            panelScrim.setVisibility(showScrim ? View.VISIBLE : View.GONE);
        }

        if (buttonDevicePanel != null) {
            if (deviceDock != null) {
                buttonDevicePanel.setText(deviceDockCollapsed ? "展开设备" : "收起设备");
            } else {
                buttonDevicePanel.setText(devicePanelVisible ? "收起设备" : "设备");
            }
        }
        if (buttonSettingsPanel != null) {
            buttonSettingsPanel.setText(settingsPanelVisible ? "收起参数" : "参数");
        }
    }

    private void setModeButtonState(Button button, boolean active) {
        button.setBackgroundResource(active ? R.drawable.bg_mode_selected : R.drawable.bg_mode_unselected);
        button.setTextColor(getColor(active ? android.R.color.white : R.color.text_secondary));
    }

    /**
     * Live label priority: REC, then RUN, then READY for open but not streaming, then IDLE.
     * Playback shows PLAY, SEEK when loaded, or MOCK.
     */
    private void refreshHeader(NativeStatistics stats) {
        String modeLabel = screenMode == ScreenMode.LIVE ? "LIVE" : "PLAYBACK";
        String stateLabel;
        if (screenMode == ScreenMode.LIVE) {
            stateLabel = stats.recording ? "REC" : (stats.streaming ? "RUN" : (cameraController.isOpen() ? "READY" : "IDLE"));
        } else {
            stateLabel = playbackPlaying ? "PLAY" : (playbackLoaded ? "SEEK" : "MOCK");
        }
        textHeaderState.setText(modeLabel + "  " + stateLabel);
        textStreamState.setText(screenMode == ScreenMode.LIVE
                ? (stats.streaming ? "实时流运行中" : "等待开始采集")
                : (playbackPlaying ? "回放演示中" : "回放待命"));
    }

    /**
     * Uses the first native device info if there is one. Without it, product, firmware and
     * manufacturer fall back to fixed text and the serial to the open USB device name.
     */
    private void refreshLivePanel(NativeStatistics stats) {
        NativeCameraInfo info = resolveActiveCameraInfo();
        textLiveDeviceSummary.setText(String.format(Locale.US,
                "USB: %s\nNative devices: %d\n当前打开: %s",
                currentUsbDeviceDescription,
                nativeDeviceCount,
                cameraController.isOpen()));

        String product = info != null ? sanitize(info.product) : "Android USB Event Camera";
        String serial = info != null ? sanitize(info.serial) : sanitize(currentUsbDeviceName);
        String firmware = info != null ? sanitize(info.firmwareVersion) : "待读取";
        String manufacturer = info != null ? sanitize(info.manufacturer) : "Lorrevio";
        textLiveDeviceInfo.setText(String.format(Locale.US,
                "产品: %s\n序列号: %s\n厂商: %s\n固件: %s\n分辨率: %d x %d\n连接链路: %s\n带宽: %.2f MB/s\n事件率: %.2f Mev/s",
                product,
                serial,
                manufacturer,
                firmware,
                stats.width,
                stats.height,
                usbLinkStatus,
                stats.bandwidthBytesPerSecond / 1024.0 / 1024.0,
                stats.eventsPerSecond / 1_000_000.0));

        if (textOverlaySummary != null) {
            textOverlaySummary.setText(String.format(Locale.US,
                    "%dx%d\n%.2f MB/s\n%.2f Mev/s",
                    stats.width,
                    stats.height,
                    stats.bandwidthBytesPerSecond / 1024.0 / 1024.0,
                    stats.eventsPerSecond / 1_000_000.0));
        }

        textLiveParamSummary.setText("Bias / ROI / Trigger / Anti Flicker / Trail Filter / Event Rate Control / Sync\n"
                + "已在界面保留参数区域；当前 JNI 的 get/set param 仍为 stub，待底层参数桥接完成后直接接入此面板。");
    }

    /**
     * Also called by the decay switch and both live bars, so the summary follows them at once.
     */
    private void refreshDisplaySettingsSummary() {
        textDisplaySettingsSummary.setText(String.format(Locale.US,
                "衰减: %s\n累帧: %d ms\n显示间隔: %d ms\n说明: 显示类控制已接 UI，可继续向 native renderer 深接。",
                switchDecay != null && switchDecay.isChecked() ? "开启" : "关闭",
                accumulationWindowMs,
                renderIntervalMs));
    }

    /**
     * Runs on every status refresh. While recording, the start time set on the first sighting is
     * kept, and the ticker is reposted after removeCallbacks so only one is pending. Otherwise the
     * start time is reset to 0.
     */
    private void refreshRecordUi(NativeStatistics stats) {
        if (stats.recording) {
            if (recordStartElapsedRealtime == 0L) {
                recordStartElapsedRealtime = SystemClock.elapsedRealtime();
            }
            textRecordState.setText("录制中");
            buttonRecord.setText("停止录制");
            updateRecordTimer();
            handler.removeCallbacks(recordTicker);
            handler.post(recordTicker);
        } else {
            recordStartElapsedRealtime = 0L;
            textRecordState.setText("未录制");
            textRecordTimer.setText("00:00");
            buttonRecord.setText("开始录制");
            handler.removeCallbacks(recordTicker);
        }
    }

    /**
     * Example: 125,400 ms elapsed gives 125 s, shown as 02:05. Minutes are not wrapped into hours.
     */
    private void updateRecordTimer() {
        if (recordStartElapsedRealtime == 0L) {
            textRecordTimer.setText("00:00");
            return;
        }
        long elapsedSeconds = (SystemClock.elapsedRealtime() - recordStartElapsedRealtime) / 1_000L;
        long minutes = elapsedSeconds / 60L;
        long seconds = elapsedSeconds % 60L;
        textRecordTimer.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
    }

    /**
     * Recording needs an open, streaming camera. A return code of 0 from the controller counts as
     * success.
     */
    private void toggleRecording() {
        NativeStatistics stats = cameraController.updateStatistics();
        if (!cameraController.isOpen() || !stats.streaming) {
            usbStatus = "请先打开并启动实时流后再录制";
            updateStatus();
            return;
        }
        if (stats.recording) {
            int code = cameraController.stopRecording();
            if (code == 0) {
                usbStatus = "录制已停止";
                if (lastRecordingFilePath != null && textLastRecordingPath != null) {
                    textLastRecordingPath.setText("已保存：" + lastRecordingFilePath);
                    textLastRecordingPath.setVisibility(View.VISIBLE);
                }
                appendLog("录制已停止，文件：" + (lastRecordingFilePath != null ? lastRecordingFilePath : "未知"));
            } else {
                usbStatus = String.format(Locale.US, "停止录制失败 (code=%d)", code);
            }
        } else {
            // The directory falls back the same way as in configureControls and is created if
            // missing. The file name uses the current wall-clock milliseconds, as
            // capture_<millis>.raw.
            String baseDir = (recordingDir != null && !recordingDir.isEmpty())
                    ? recordingDir
                    : (getExternalFilesDir(null) != null
                            ? getExternalFilesDir(null).getAbsolutePath()
                            : "/sdcard/Android/data/com.lorrevio.android/files");
            File dir = new File(baseDir);
            if (!dir.exists()) dir.mkdirs();
            String fileName = String.format(Locale.US, "capture_%d.raw", System.currentTimeMillis());
            lastRecordingFilePath = new File(dir, fileName).getAbsolutePath();
            int code = cameraController.startRecording(lastRecordingFilePath);
            if (code == 0) {
                recordStartElapsedRealtime = SystemClock.elapsedRealtime();
                usbStatus = "录制中：" + fileName;
                if (textLastRecordingPath != null) textLastRecordingPath.setVisibility(View.GONE);
                appendLog("开始录制：" + lastRecordingFilePath);
            } else {
                // On failure the path is cleared, so a later stop does not report a file that was
                // never started.
                lastRecordingFilePath = null;
                usbStatus = String.format(Locale.US, "开始录制失败 (code=%d)", code);
            }
        }
        updateStatus();
    }

    /**
     * Sets a fixed duration of 96,000 ms and 2,880 frames, which is 30 a second. Progress goes
     * back to 0 in a paused state. The path is only shown, never opened.
     */
    private void loadMockReplay() {
        File externalDir = getExternalFilesDir(null);
        playbackFilePath = (externalDir != null ? externalDir.getAbsolutePath() : "/sdcard/Android/data/com.lorrevio.android/files")
                + "/demo_capture_20260511.raw";
        playbackDurationMs = 96_000L;
        playbackFrameCount = 2880;
        playbackLoaded = true;
        playbackPlaying = false;
        playbackProgress = 0f;
        syncPlaybackSeekbar();
        usbStatus = "已载入回放示意文件，当前仅展示界面交互";
        refreshPlaybackSummary();
        updateStatus();
    }

    /**
     * Removing before posting keeps at most one ticker pending when play is pressed repeatedly.
     */
    private void togglePlayback() {
        if (!playbackLoaded) {
            usbStatus = "请先加载回放示意文件";
            updateStatus();
            return;
        }

        playbackPlaying = !playbackPlaying;
        if (playbackPlaying) {
            handler.removeCallbacks(playbackTicker);
            handler.post(playbackTicker);
            usbStatus = "回放演示开始";
        } else {
            handler.removeCallbacks(playbackTicker);
            usbStatus = "回放演示暂停";
        }
        refreshPlaybackSummary();
        updateStatus();
    }

    private void stepPlayback(int direction) {
        if (!playbackLoaded) {
            usbStatus = "尚未加载回放示意文件";
            updateStatus();
            return;
        }
        // One step is 1/frameCount of the timeline, about 0.000347 with 2,880 frames. Math.max
        // avoids dividing by zero, and setPlaybackProgress clamps the result to 0..1.
        float delta = (float) direction / Math.max(playbackFrameCount, 1);
        setPlaybackProgress(playbackProgress + delta);
    }

    private void setPlaybackProgress(float value) {
        playbackProgress = clamp(value, 0f, 1f);
        syncPlaybackSeekbar();
        refreshPlaybackSummary();
    }

    private void syncPlaybackSeekbar() {
        if (playbackTimelineView != null) {
            playbackTimelineView.setProgress(playbackProgress);
        }
    }

    /**
     * Derives frame and time from progress. At 0.5 with 2,880 frames and 96,000 ms it shows frame
     * 1440 and 00:48.000. The frame index is clamped to 0..frameCount. The timeline view receives
     * its whole state on every call.
     */
    private void refreshPlaybackSummary() {
        String state = !playbackLoaded ? "未加载" : (playbackPlaying ? "播放中" : "暂停");
        long currentTimeMs = Math.round(playbackProgress * playbackDurationMs);
        int frameIndex = Math.min(playbackFrameCount, Math.max(0, Math.round(playbackProgress * playbackFrameCount)));

        textPlaybackHint.setText(playbackLoaded
                ? "回放文件信息、时间轴和控制已就位，底层 native replay 仍待接入。"
                : "点击左侧“加载示意回放文件”查看 Playback 布局与控制反馈。");
        textPlaybackFileSummary.setText(String.format(Locale.US,
                "路径: %s\n大小: 248 MB (UI mock)\n时长: %s\n总帧数: %d\n分辨率: 1280 x 720\n录制时间: 2026-05-11 10:24:36\n平均事件率: 7.8 Mev/s\n总事件数: 7.49e8\n格式版本: RAW v1",
                playbackFilePath,
                formatDuration(playbackDurationMs),
                playbackFrameCount));
        textPlaybackStatusSummary.setText(String.format(Locale.US,
                "状态: %s\n当前帧: %d / %d\n时间: %s / %s\n速度: %.2fx\n回放累帧: %d ms\n循环: %s\n信息叠加: %s",
                state,
                frameIndex,
                playbackFrameCount,
                formatDuration(currentTimeMs),
                formatDuration(playbackDurationMs),
                playbackSpeed,
                playbackAccumulationMs,
                playbackLoopEnabled ? "开" : "关",
                playbackOverlayEnabled ? "开" : "关"));
        buttonPlaybackPlay.setText(playbackPlaying ? "暂停" : "播放");

        playbackTimelineView.setPlaybackLoaded(playbackLoaded);
        playbackTimelineView.setPlaybackPlaying(playbackPlaying);
        playbackTimelineView.setDurationMs(playbackDurationMs);
        playbackTimelineView.setProgress(playbackProgress);
    }

    /**
     * Always the first listed native device, or null when the listing is empty.
     */
    private NativeCameraInfo resolveActiveCameraInfo() {
        if (nativeCameraInfos == null || nativeCameraInfos.length == 0) {
            return null;
        }
        return nativeCameraInfos[0];
    }

    /**
     * Example: 96,000 ms gives 01:36.000, and 3,725,500 ms, which has an hour, gives 01:02:05.500.
     */
    private static String formatDuration(long durationMs) {
        long seconds = durationMs / 1_000L;
        long hours = seconds / 3_600L;
        long minutes = (seconds % 3_600L) / 60L;
        long remainSeconds = seconds % 60L;
        long millis = durationMs % 1_000L;
        if (hours > 0L) {
            return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, remainSeconds, millis);
        }
        return String.format(Locale.US, "%02d:%02d.%03d", minutes, remainSeconds, millis);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Null or empty becomes a dash for display.
     */
    private static String sanitize(String value) {
        return value == null || value.isEmpty() ? "-" : value;
    }

    /**
     * Forwards progress changes to onValueChanged. onProgressChanged is final, so subclasses
     * implement only the value callback, and touch start and stop are ignored.
     */
    private abstract static class SimpleSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            onValueChanged(progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        protected abstract void onValueChanged(int progress, boolean fromUser);
    }
}
