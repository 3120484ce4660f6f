/*
 * Draws three bars in the padded area, each centered in a third of the width and 60% as wide. When
 * paused they sit at 30% of the height. While playing, each bar follows the absolute sine of the
 * uptime clock with its own phase, and the view redraws itself every 50 ms.
 */
package com.wellatix.recordcall.pro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A few vertical bars that rise and fall while playing and rest low when paused; marks the
 * recording that is playing.
 */
public class WaveBar extends View {

    private static final int BAR_COUNT = 3;
    private static final int COLOR = 0xFF2196F3;
    private static final long FRAME_DELAY = 50;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;

    public WaveBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(COLOR);
    }

    public void setPlaying(boolean playing) {
        // An unchanged state causes no redraw. Switching to playing starts the frame loop through
        // invalidate, and pausing ends it, because onDraw then stops reposting.
        if (this.playing == playing) return;
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) return;

        float slot = width / (float) BAR_COUNT;
        float barWidth = slot * 0.6f;
        float bottom = getPaddingTop() + height;
        double time = SystemClock.uptimeMillis() / 150.0;
        for (int i = 0; i < BAR_COUNT; i++) {
            float level = 0.3f;
            if (playing) {
                // The level runs from 0.3 to 1.0, and phases 1.3 apart keep the bars out of step:
                // at time 0 the bars stand at 0.30, 0.97 and 0.66 of the height.
                level = 0.3f + 0.7f * (float) Math.abs(Math.sin(time + i * 1.3));
            }
            float left = getPaddingLeft() + i * slot + (slot - barWidth) / 2;
            canvas.drawRect(left, bottom - level * height, left + barWidth, bottom, paint);
        }
        if (playing) {
            postInvalidateDelayed(FRAME_DELAY);
        }
    }
}
