package by.fenteto.ringtonecreator.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.ImageView;

import by.fenteto.ringtonecreator.Consts;
import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.UIMethods;
import by.fenteto.ringtonecreator.main.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * That class is used for displaying splash screen when user starts application
 * */
public class SplashActivity extends Activity
{

  /**
   * Milliseconds: 3000 means the splash shows for 3 seconds.
   */
  private static final int SPLASH_TIME = 3000;

  private Timer timer;

  private ImageView triangle;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // try to get external storage state
    String state = Environment.getExternalStorageState();
    // if external storage is read only then show error message
    if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
    {
      UIMethods.showFinalAlert(SplashActivity.this, getResources().getText(R.string.sdcard_readonly));
    }
    // if external storage is shared show error message
    else if (state.equals(Environment.MEDIA_SHARED))
    {
      UIMethods.showFinalAlert(SplashActivity.this, getResources().getText(R.string.sdcard_shared));
    }
    // if external storage is mounted show splash screen
    else if (state.equals(Environment.MEDIA_MOUNTED))
    {

      setContentView(R.layout.splash);

      // get background for splash screen
      triangle = (ImageView) findViewById(R.id.triangleImageView);
      // if PRO version then show PRO version logo
      if (!Consts.VERSION_FREE)
        triangle.setBackgroundResource(R.drawable.triangle_pro);
      // if free version then show free version logo
      else
        triangle.setBackgroundResource(R.drawable.triangle_free);

      // show splash screen for 3 seconds
      timer = new Timer();
      // The TimerTask runs on the Timer's own background thread, not the UI thread, so afterSplash
      // is called from there.
      timer.schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          afterSplash();
        }
      }, SPLASH_TIME);
    }
    // else show error message no SD card was found
    else
    {
      CharSequence errorMessage = getResources().getText(R.string.no_sdcard);
      UIMethods.showFinalAlert(SplashActivity.this, errorMessage);
    }
  }

  // action after showing splash screen; a touch and the timer may both come, so only the first runs
  private synchronized void afterSplash()
  {
    if (isFinishing())
      return;
    // start main activity
    Intent i = new Intent(this, MainActivity.class);
    startActivity(i);
    // finish splash activity
    finish();
  }

  // Show main activity when user touched display
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      // timer is null on the error screens, so a touch there still goes to MainActivity.
      // Cancelling stops the scheduled task, and a task already running finds the splash
      // finishing, so MainActivity is not started a second time.
      if (timer != null)
        timer.cancel();
      afterSplash();
      return true;
    }
    // Move and up events are not consumed.
    return false;
  }

  // Leaving the splash, by Back or after it is done, ends the timer and its thread.
  @Override
  protected void onDestroy()
  {
    if (timer != null)
      timer.cancel();
    super.onDestroy();
  }
}
