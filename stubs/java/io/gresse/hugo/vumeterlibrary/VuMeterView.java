package io.gresse.hugo.vumeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Local replacement for the VU-meter view library (not served by any registry here), with only the
 * members the app calls: three bars that move while resumed and lie flat while stopped.
 */
public class VuMeterView extends View {

    private static final int BARS = 3;
    private static final long FRAME_MS = 120;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final float[] levels = new float[BARS];
    private boolean playing;

    public VuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF4FA3F7);
        stop(false);
    }

    /** Starts the bars moving; animate is accepted for the library's signature. */
    public void resume(boolean animate) {
        playing = true;
        invalidate();
    }

    /** Stops the bars; with animate false they drop at once. */
    public void stop(boolean animate) {
        playing = false;
        for (int i = 0; i < BARS; i++) levels[i] = 0.15f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            if (playing) levels[i] = 0.2f + 0.8f * random.nextFloat();
            float left = i * barWidth * 2;
            canvas.drawRect(left, getHeight() * (1 - levels[i]), left + barWidth, getHeight(), paint);
        }
        if (playing) postInvalidateDelayed(FRAME_MS);
    }
}
