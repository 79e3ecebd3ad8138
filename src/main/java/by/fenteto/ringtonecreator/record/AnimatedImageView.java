/*
 * Cycles a speaker image through seven drawable frames. start schedules a java.util.Timer task
 * that runs on the timer's own thread every 50 ms. Each tick advances a frame counter, picks the
 * matching drawable and posts the background change through a Handler, because views may only be
 * changed on the thread that owns them. stop cancels the timer so no more frames are posted.
 */
package by.fenteto.ringtonecreator.record;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import by.fenteto.ringtonecreator.R;

import java.util.Timer;
import java.util.TimerTask;

public class AnimatedImageView extends ImageView {

    /**
     * Created along with the view, so it is bound to that thread's looper and posted frames run
     * there.
     */
    private Handler handler = new Handler();
    private Timer timer;

    /**
     * The counter wraps back to 0 when it reaches this value, so frame indexes stay in the range 0
     * to 6.
     */
    protected static final int NUMBER_OF_FRAMES = 7;

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        TimerTask task = new TimerTask() {
            // Incremented before use, so the first frame shown is 01, then 02 up to 06, then 00,
            // 01 again.
            int numberOfFrame = 0;
            @Override
            public void run() {
                numberOfFrame++;
                if (numberOfFrame == NUMBER_OF_FRAMES) {
                    numberOfFrame = 0;
                }
                final int resourceId;
                switch (numberOfFrame) {
                case 0:
                    resourceId = R.drawable.anim_speaker_00;
                    break;
                case 1:
                    resourceId = R.drawable.anim_speaker_01;
                    break;
                case 2:
                    resourceId = R.drawable.anim_speaker_02;
                    break;
                case 3:
                    resourceId = R.drawable.anim_speaker_03;
                    break;
                case 4:
                    resourceId = R.drawable.anim_speaker_04;
                    break;
                case 5:
                    resourceId = R.drawable.anim_speaker_05;
                    break;
                case 6:
                    resourceId = R.drawable.anim_speaker_06;
                    break;
                default:
                    resourceId = R.drawable.anim_speaker_00;
                    break;
                }
                // resourceId is final so the posted Runnable can capture it.
                handler.post(new Runnable() {
                    public void run() {
                        setBackgroundResource(resourceId);
                    }
                });
            }
        };

        timer = new Timer();
        // The first run is immediate, then one every 50 ms, so a full cycle of 7 frames takes 350
        // ms.
        timer.schedule(task, 0, 50);
    }
    
    public void stop() {
        // The null check means that calling stop twice, or before start, does nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
