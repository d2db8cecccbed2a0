/*
 * Draws a rounded timeline panel with a title, a track of 96 colored bars, fixed trigger markers,
 * a shaded played region, a playhead and five time labels, and lets the user drag along the track
 * to scrub. Callers drive it through setters that each store a value and invalidate. Before
 * playback is marked loaded, only the title, a hint and the empty grid are drawn, and touches go
 * to default handling. Once loaded, a drag maps the finger's x to a progress fraction, redraws,
 * and reports it to the listener with fromUser true. Bar heights come from a fixed pattern built
 * in init, not from playback data.
 */
package com.lorrevio.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

public final class PlaybackTimelineView extends View {
    public interface OnScrubChangeListener {
        void onScrubChanged(float progress, boolean fromUser);
    }

    /**
     * Sets the number of bars, the default duration of one second per bar, and the scale on which
     * trigger indices are placed.
     */
    private static final int BAR_COUNT = 96;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playheadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint triggerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Bar heights in the range 0..1, filled once in init; they do not change with progress or
     * duration.
     */
    private final float[] eventDensity = new float[BAR_COUNT];
    /**
     * Bar positions for the trigger markers. Each is drawn at index / BAR_COUNT of the track
     * width, so a value must stay below BAR_COUNT to land inside the track.
     */
    private final int[] triggerIndices = new int[] {11, 27, 44, 63, 81};

    private OnScrubChangeListener scrubChangeListener;
    private boolean playbackLoaded;
    private boolean playbackPlaying;
    /**
     * Playback position as a fraction of the track width, kept in 0..1 by clamp.
     */
    private float progress;
    /**
     * Only the tick labels read this value; setDurationMs raises anything below 1 ms to 1.
     */
    private long durationMs = BAR_COUNT * 1000L;

    public PlaybackTimelineView(Context context) {
        super(context);
        init();
    }

    public PlaybackTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlaybackTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        backgroundPaint.setColor(Color.parseColor("#0B1A26"));

        gridPaint.setColor(Color.parseColor("#244763"));
        gridPaint.setStrokeWidth(dp(1f));

        playedPaint.setColor(Color.parseColor("#183B59"));

        playheadPaint.setColor(Color.parseColor("#EF4444"));
        playheadPaint.setStrokeWidth(dp(2.5f));

        labelPaint.setColor(Color.parseColor("#E2E8F0"));
        labelPaint.setTextSize(dp(11f));

        hintPaint.setColor(Color.parseColor("#94A3B8"));
        hintPaint.setTextSize(dp(12f));

        triggerPaint.setColor(Color.parseColor("#F59E0B"));
        triggerPaint.setStrokeWidth(dp(2f));

        for (int i = 0; i < BAR_COUNT; i++) {
            // For i = 0, wave is 0.3 and blend is 1.0, so the first bar is 0.3. Both factors lie
            // in 0..1, so the product stays in the range that interpolateColor expects.
            float wave = (float) (0.3 + 0.7 * Math.abs(Math.sin(i * 0.23)));
            float blend = (float) (0.55 + 0.45 * Math.abs(Math.cos(i * 0.11)));
            eventDensity[i] = Math.min(1f, wave * blend);
        }

        // Marks the view clickable, which matches the performClick call made when a drag ends.
        setClickable(true);
    }

    public void setOnScrubChangeListener(OnScrubChangeListener listener) {
        this.scrubChangeListener = listener;
    }

    /**
     * Redraws without calling the scrub listener, so programmatic position updates are not
     * reported as scrubs.
     */
    public void setProgress(float value) {
        this.progress = clamp(value);
        invalidate();
    }

    public void setPlaybackLoaded(boolean loaded) {
        this.playbackLoaded = loaded;
        invalidate();
    }

    public void setPlaybackPlaying(boolean playing) {
        this.playbackPlaying = playing;
        invalidate();
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = Math.max(1L, durationMs);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        rect.set(0f, 0f, width, height);
        // The panel is drawn first so every later element is layered on top of it.
        canvas.drawRoundRect(rect, dp(20f), dp(20f), backgroundPaint);

        // The 16 dp side insets must match those in updateProgressFromTouch. top is the title
        // baseline, bottom is the tick-label baseline, and the track sits 18 dp inside both.
        float padLeft = dp(16f);
        float padRight = dp(16f);
        float top = dp(18f);
        float bottom = height - dp(22f);
        float trackLeft = padLeft;
        float trackRight = width - padRight;
        float trackTop = top + dp(18f);
        float trackBottom = bottom - dp(18f);

        // Until playback is loaded, only the placeholder content is shown and the track is left
        // empty.
        if (!playbackLoaded) {
            canvas.drawText("Event / Trigger Timeline", trackLeft, top, labelPaint);
            canvas.drawText("加载示意回放后，这里会显示事件量柱状图、Trigger 标记和拖动播放头。", trackLeft, trackTop + dp(36f), hintPaint);
            drawFrameLines(canvas, trackLeft, trackRight, trackTop, trackBottom);
            return;
        }

        String label = playbackPlaying ? "Event / Trigger Timeline  PLAYING" : "Event / Trigger Timeline  READY";
        canvas.drawText(label, trackLeft, top, labelPaint);
        // The draw order sets the layering: the played region lies under the bars, the triggers
        // sit over the bars, and the playhead is drawn last so it stays visible.
        drawFrameLines(canvas, trackLeft, trackRight, trackTop, trackBottom);
        drawPlayedRegion(canvas, trackLeft, trackRight, trackTop, trackBottom);
        drawBars(canvas, trackLeft, trackRight, trackTop, trackBottom);
        drawTriggers(canvas, trackLeft, trackRight, trackTop, trackBottom);
        drawPlayhead(canvas, trackLeft, trackRight, trackTop, trackBottom);
        drawTicks(canvas, trackLeft, trackRight, bottom);
    }

    private void drawFrameLines(Canvas canvas, float left, float right, float top, float bottom) {
        // Draws one horizontal line at mid-height and one at the bottom, plus five vertical lines
        // at quarter steps that include both track edges.
        canvas.drawLine(left, top + (bottom - top) * 0.5f, right, top + (bottom - top) * 0.5f, gridPaint);
        canvas.drawLine(left, bottom, right, bottom, gridPaint);
        for (int i = 0; i <= 4; i++) {
            float x = left + (right - left) * i / 4f;
            canvas.drawLine(x, top, x, bottom, gridPaint);
        }
    }

    private void drawPlayedRegion(Canvas canvas, float left, float right, float top, float bottom) {
        // The shaded region runs from the left edge to the playhead; at progress 0 it has zero
        // width.
        float playheadX = left + (right - left) * progress;
        rect.set(left, top, playheadX, bottom);
        canvas.drawRoundRect(rect, dp(12f), dp(12f), playedPaint);
    }

    private void drawBars(Canvas canvas, float left, float right, float top, float bottom) {
        float usableHeight = bottom - top;
        float gap = dp(2f);
        // The track width is shared by BAR_COUNT bars and the 95 gaps of 2 dp between them, so the
        // last bar ends at the right edge.
        float width = (right - left - gap * (BAR_COUNT - 1)) / BAR_COUNT;
        for (int i = 0; i < BAR_COUNT; i++) {
            float x = left + i * (width + gap);
            float value = eventDensity[i];
            // A bar is never shorter than 8 dp, so low values stay visible; its color still
            // follows the unclamped value.
            float height = Math.max(dp(8f), usableHeight * value);
            rect.set(x, bottom - height, x + width, bottom);
            barPaint.setColor(interpolateColor(value));
            canvas.drawRoundRect(rect, dp(3f), dp(3f), barPaint);
        }
    }

    private void drawTriggers(Canvas canvas, float left, float right, float top, float bottom) {
        float width = right - left;
        for (int triggerIndex : triggerIndices) {
            float ratio = triggerIndex / (float) BAR_COUNT;
            float x = left + width * ratio;
            canvas.drawLine(x, top, x, bottom, triggerPaint);
            // The dot is drawn 5 dp above the track top as the marker head.
            canvas.drawCircle(x, top - dp(5f), dp(4f), triggerPaint);
        }
    }

    private void drawPlayhead(Canvas canvas, float left, float right, float top, float bottom) {
        float x = left + (right - left) * progress;
        // The playhead line extends 8 dp above the track and 4 dp below it, with its knob at the
        // top end.
        canvas.drawLine(x, top - dp(8f), x, bottom + dp(4f), playheadPaint);
        canvas.drawCircle(x, top - dp(8f), dp(5f), playheadPaint);
    }

    private void drawTicks(Canvas canvas, float left, float right, float bottom) {
        for (int i = 0; i <= 4; i++) {
            // Multiplying before dividing keeps millisecond precision. With 96000 ms, the labels
            // read 00:00, 00:24, 00:48, 01:12 and 01:36.
            long tickMs = durationMs * i / 4L;
            String timeText = formatTime(tickMs);
            float x = left + (right - left) * i / 4f;
            // Shifts the text 12 dp left so the label sits roughly centered on its gridline.
            canvas.drawText(timeText, x - dp(12f), bottom, hintPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!playbackLoaded) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Stops a parent, such as a scrolling container, from taking over the gesture
                // while the user drags.
                getParent().requestDisallowInterceptTouchEvent(true);
                updateProgressFromTouch(event.getX(), true);
                return true;
            case MotionEvent.ACTION_UP:
                // Calls performClick on release for accessibility, then applies the final
                // position.
                performClick();
                updateProgressFromTouch(event.getX(), true);
                return true;
            // Any other action, including ACTION_CANCEL, leaves progress unchanged.
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * The 16 dp insets must stay equal to trackLeft and trackRight in onDraw so the touch maps to
     * the playhead drawn under the finger. If the view is 32 dp wide or narrower, there is no
     * range and the touch is ignored.
     */
    private void updateProgressFromTouch(float x, boolean fromUser) {
        float left = dp(16f);
        float right = getWidth() - dp(16f);
        if (right <= left) {
            return;
        }
        // For example, at density 1 with a width of 1000 px, a touch at x 508 gives (508 - 16) /
        // 968 ≈ 0.508. Touches beyond either end clamp to 0 or 1.
        progress = clamp((x - left) / (right - left));
        // The listener is called on every down, move and up event, even when progress has not
        // changed.
        if (scrubChangeListener != null) {
            scrubChangeListener.onScrubChanged(progress, fromUser);
        }
        invalidate();
    }

    /**
     * Uses two linear segments: 0..0.5 blends the first color into the second, and 0.5..1 blends
     * the second into the third. For example, 0.3 uses ratio 0.6 of the first segment, and 0.75
     * uses ratio 0.5 of the second.
     */
    private int interpolateColor(float value) {
        if (value < 0.5f) {
            return blend(Color.parseColor("#22C55E"), Color.parseColor("#F59E0B"), value / 0.5f);
        }
        return blend(Color.parseColor("#F59E0B"), Color.parseColor("#EF4444"), (value - 0.5f) / 0.5f);
    }

    /**
     * Interpolates each channel linearly and truncates toward zero. Alpha is not carried over, and
     * Color.rgb returns a fully opaque color.
     */
    private int blend(int from, int to, float ratio) {
        int r1 = Color.red(from);
        int g1 = Color.green(from);
        int b1 = Color.blue(from);
        int r2 = Color.red(to);
        int g2 = Color.green(to);
        int b2 = Color.blue(to);
        return Color.rgb(
                (int) (r1 + (r2 - r1) * ratio),
                (int) (g1 + (g2 - g1) * ratio),
                (int) (b1 + (b2 - b1) * ratio));
    }

    /**
     * Truncates to whole seconds and never wraps minutes into hours, so 3,725,000 ms shows as
     * "62:05".
     */
    private static String formatTime(long timeMs) {
        long totalSeconds = timeMs / 1000L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Converts dp to pixels with the current display density, so every size and text size in the
     * view scales with the screen.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
