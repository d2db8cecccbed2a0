/*
 * Shows the latest frame bitmap scaled to fit the view and centered with its aspect ratio kept, so
 * the dark background stays visible in any unused bands. When no bitmap is set, it draws a gray
 * "No frame" label instead. setFrameBitmap stores the reference and invalidates, so the next
 * onDraw picks up the new frame.
 */
package com.lorrevio.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public final class LivePreviewView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint emptyTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap frameBitmap;

    public LivePreviewView(Context context) {
        this(context, null);
    }

    public LivePreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LivePreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        emptyTextPaint.setColor(Color.rgb(80, 80, 80));
        emptyTextPaint.setTextSize(36f);
        emptyTextPaint.setTextAlign(Paint.Align.CENTER);
        setBackgroundColor(Color.rgb(18, 18, 18));
    }

    public void setFrameBitmap(Bitmap frameBitmap) {
        this.frameBitmap = frameBitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frameBitmap == null) {
            // The y argument is the text baseline, so the label sits slightly above the exact
            // vertical center.
            canvas.drawText("No frame", getWidth() / 2f, getHeight() / 2f, emptyTextPaint);
            return;
        }

        Rect dst = fitCenter(frameBitmap.getWidth(), frameBitmap.getHeight(), getWidth(), getHeight());
        canvas.drawBitmap(frameBitmap, null, dst, paint);
    }

    /**
     * Uses the smaller of the two axis scales so the whole source fits. For example, 640x480 into
     * a 1080x1920 view gives a scale of min(1.6875, 4.0) = 1.6875, a fitted size of 1080x810, and
     * top (1920 - 810) / 2 = 555, so the result is Rect(0, 555, 1080, 1365).
     */
    private static Rect fitCenter(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // A zero or negative size, such as a view not yet laid out, falls back to filling the
        // whole view and avoids dividing by zero.
        if (srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0) {
            return new Rect(0, 0, dstWidth, dstHeight);
        }

        float scale = Math.min(dstWidth / (float) srcWidth, dstHeight / (float) srcHeight);
        int fittedWidth = Math.round(srcWidth * scale);
        int fittedHeight = Math.round(srcHeight * scale);
        int left = (dstWidth - fittedWidth) / 2;
        int top = (dstHeight - fittedHeight) / 2;
        return new Rect(left, top, left + fittedWidth, top + fittedHeight);
    }
}
