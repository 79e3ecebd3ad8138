package by.fenteto.ringtonecreator.ads;

import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import by.fenteto.ringtonecreator.Consts;
import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.XmlVariablesReader;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;

/***
 * That activity shows AdMob banner in free version and removes the banner layout
 * in PRO version
 */
public class AdmobActivity extends FlurryActivity
{
  // Values for Admob
  private static AdView mAdView;

  private static final int REQUEST_INTERVAL = 12;

  private static final int MINIMUM_HEIGHT = 48;

  /**
   * Static, so one AdView is created per process and shared by every activity that extends this
   * class.
   */
  private static boolean initialized = false;

  // Admob linear layout
  private static LinearLayout mAdmobLinearLayout;

  /**
   * Every subclass layout must contain AdmobLinearLayout. In the PRO version that container is
   * removed from its parent so it takes no space.
   */
  @Override
  public void setContentView(int layoutResID)
  {
    super.setContentView(layoutResID);

    if (!Consts.VERSION_FREE)
    {
      mAdmobLinearLayout = ((LinearLayout) findViewById(R.id.AdmobLinearLayout));
      ((LinearLayout) mAdmobLinearLayout.getParent()).removeView(mAdmobLinearLayout);
    }
    else
    {
      refreshAd();
    }
  }

  // moves the shared ad view from the previous layout to the current one
  private void refreshAd()
  {
    // A view can have only one parent, so the shared ad is detached from the previous activity's
    // container before it is added here.
    if (mAdmobLinearLayout != null)
      mAdmobLinearLayout.removeView(mAdView);
    mAdmobLinearLayout = ((LinearLayout) findViewById(R.id.AdmobLinearLayout));
    // findViewById returns null when the current layout has no AdmobLinearLayout.
    if (mAdmobLinearLayout == null)
      throw new NullPointerException("Admob activity must contain layout with android:id = AdmobLinearLayout");
    addAd();
  }

  // Add ad to linear layout
  public void addAd()
  {

    if (!initialized)
    {
      Log.d(AdmobActivity.class.toString(), "Admob view is not initialized. Going to initialize.");
      XmlVariablesReader reader = new XmlVariablesReader(this);

      try
      {
        // A runtime exception from an invalid ID is caught and reported in a toast. Setup then
        // continues, so the AdView is still created.
        AdManager.setPublisherId(reader.getAdmobPublisherId());
        Log.d(AdmobActivity.class.toString(), "publisher ID is " + reader.getAdmobPublisherId());
      }
      // if publisher id is incorrect log it and show Toast message
      catch (RuntimeException e)
      {
        Log.e(AdmobActivity.class.toString(), "Incorrect AdMob publisher ID");
        Toast.makeText(this, "Incorrect AdMob publisher ID", Toast.LENGTH_LONG).show();
      }
      String[] devices =
      { "emulator" };
      AdManager.setTestDevices(devices);
      AdManager.setAllowUseOfLocation(false);
      mAdView = new AdView(getApplicationContext());

      mAdView.setBackgroundColor(0xffffff);
      mAdView.setPrimaryTextColor(0x000000);
      mAdView.setSecondaryTextColor(0xcccccc);
      mAdView.setRequestInterval(REQUEST_INTERVAL);
      mAdView.setMinimumHeight(MINIMUM_HEIGHT);
      initialized = true;
    }
    Log.d(AdmobActivity.class.toString(), "Admob view was initialized");
    // Add the adView to the linearLayout, so that the user can see the ad.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // addView throws if mAdView already has a parent, which is why refreshAd detaches it first.
    mAdmobLinearLayout.addView(mAdView, params);
  }

  /**
   * Runs on every resume, so the shared ad moves back here after another activity has taken it.
   */
  @Override
  protected void onResume()
  {
    Log.d(AdmobActivity.class.toString(), "onResume() was called");
    // refresh ad for free version
    if (Consts.VERSION_FREE)
      refreshAd();
    super.onResume();
  }
}
