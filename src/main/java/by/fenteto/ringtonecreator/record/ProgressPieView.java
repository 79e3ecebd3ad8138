/*
 * Draws a microphone picture that turns into a green pie-chart progress indicator while recording.
 * setProgressValue stores a percentage and forces a redraw. startRecord switches drawing to the
 * pie with a mask bitmap on top, and stopRecord switches back to the plain microphone and resets
 * progress to zero. startRecord only sets the flag, so the pie appears at the next redraw. Both
 * bitmaps are decoded once in the constructor.
 */
package by.fenteto.ringtonecreator.record;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import by.fenteto.ringtonecreator.R;

public class ProgressPieView extends View {
    private double progressValue;
    private Bitmap microphoneRecMask;
    private Bitmap microphone;
    /**
     * Chooses between the pie and the plain microphone in onDraw.
     */
    private boolean record;

    private static final int TOTAL_PERCENTS = 100;
    private static final int TOTAL_DEGREES = 360;

    void setProgressValue(int percentValue) {
        this.progressValue = percentValue;
        invalidate();
        refreshDrawableState();
    }

    public ProgressPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        microphoneRecMask = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_recorder_anim_mask);
        microphone = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_recorder);

        // The starting progress is read from index 0 of the TimeTextView styleable, defaulting to
        // 0. The TypedArray is recycled right after reading.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TimeTextView);
        int initialProgress = array.getInteger(0, 0);
        array.recycle();

        setProgressValue(initialProgress);
    }

    void startRecord() {
        record = true;
    }

    void stopRecord() {
        record = false;
        setProgressValue(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (record) {
            // Percent to sweep angle: 25 percent gives (25 / 100) * 360 = 90 degrees.
            // progressValue is a double, so the division does not truncate to zero.
            int angle = (int) ((progressValue / TOTAL_PERCENTS) * TOTAL_DEGREES);

            final float scale = getContext().getResources().getDisplayMetrics().density;

            // The oval's bounds are fixed dp values scaled by display density; at density 2, left
            // is 18 px and right and bottom are 382 px.
            int left = (int) (9 * scale);
            int top = (int) (7 * scale);
            int bottom = (int) (191 * scale);
            int right = (int) (191 * scale);

            RectF oval = new RectF(left, top, right, bottom);
            Paint paint = new Paint();
            paint.setColor(Color.GREEN);
            // A start angle of -90 puts the start of the arc at twelve o'clock, and the sweep goes
            // clockwise. useCenter set to true fills a wedge rather than drawing only the rim.
            canvas.drawArc(oval, -90, angle, true, paint);
            // The mask is drawn after the arc so that it lies on top of it.
            canvas.drawBitmap(microphoneRecMask, 0, 0, null);
        } else {
            canvas.drawBitmap(microphone, 0, 0, null);
        }
    }
}
