/*
 * Base activity that opens an analytics session in onStart, using the key from the constants
 * resource, and ends it in onStop. Subclasses therefore get a session for their visible lifetime.
 * It also holds the event names that other screens pass to FlurryAgent.onEvent.
 */
package by.fenteto.ringtonecreator.ads;

import android.app.Activity;

import by.fenteto.ringtonecreator.XmlVariablesReader;

import com.flurry.android.FlurryAgent;

/***
 * That class starts and ends a Flurry session for the activity
 */
public class FlurryActivity extends Activity
{

  public static final String TOTAL_SHARES = "Total Shares";

  protected static final String TOTAL_CLICKS_ON_MORE_APPS = "Total clicks on MORE APPS ";

  public static final String TOTAL_TIMES_STARTUP_MESSAGE = "Total times the Startup Message";

  public static final String TOTAL_TIMES_USER_CLICKED_OKAY = "Total times the user clicked OKAY";

  public static final String TOTAL_TIMES_USER_CLICKED_NO_THANKS = "Total times the user clicked NO THANKS";

  public static final String TOTAL_CLICKS_ON_UPGRADE = "Total clicks on upgrade";

  @Override
  public void onStart()
  {
    super.onStart();
    XmlVariablesReader reader = new XmlVariablesReader(this);
    String flurryKey = reader.getFlurryKey();
    // If the reader never parsed the key successfully, this receives null.
    FlurryAgent.onStartSession(this, flurryKey);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }
}
