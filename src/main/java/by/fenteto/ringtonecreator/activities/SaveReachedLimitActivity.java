/*
 * Screen shown when the save limit is reached, with one upgrade button. Each click records an
 * analytics event and then opens the upgrade URL from the constants resource through an
 * ACTION_VIEW intent, so any app that handles that URI, usually a browser, can open it.
 */
package by.fenteto.ringtonecreator.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import by.fenteto.ringtonecreator.BaseChildActivity;
import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.XmlVariablesReader;
import by.fenteto.ringtonecreator.ads.FlurryActivity;

import com.flurry.android.FlurryAgent;

/**
 * That activity allows user to upgrade to PRO version when user tries to select a ring
 * */
public class SaveReachedLimitActivity extends BaseChildActivity
{

  private ImageButton upgradeButton;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.save_reached_limit);

    upgradeButton = (ImageButton) findViewById(R.id.upgradeButton);
    upgradeButton.setOnClickListener(buttonUpgradeListener);
    initBackButton();
  }

  /**
   * This field initializer runs before onCreate, so the listener already exists when onCreate
   * attaches it to the button.
   */
  private View.OnClickListener buttonUpgradeListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // Log click to Flurry
      FlurryAgent.onEvent(FlurryActivity.TOTAL_CLICKS_ON_UPGRADE);
      // A new reader is made on each click, but it parses the resource only if no earlier pass in
      // the process has succeeded.
      XmlVariablesReader reader = new XmlVariablesReader(SaveReachedLimitActivity.this);
      String upgradeUrl = reader.getUpgradeUrl();
      Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl));
      startActivity(browse);
    }
  };
}
