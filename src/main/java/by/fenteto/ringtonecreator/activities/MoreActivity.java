/*
 * Checks for an active network before opening the more-apps page. When offline, it shows a dialog
 * whose OK button finishes the activity. When online, it loads the URL from the constants resource
 * into a WebView with JavaScript enabled.
 */
package by.fenteto.ringtonecreator.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebView;

import by.fenteto.ringtonecreator.BaseChildActivity;
import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.XmlVariablesReader;

/** That activity shows more applications page that loaded into web view from url that located in
 * consts.xml*/
public class MoreActivity extends BaseChildActivity
{
  private WebView webView;

  private String moreAppsUrl;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.more);
    initBackButton();

    // check connectivity
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    // getActiveNetworkInfo returns null when no network is active, so the null check must come
    // first. A network that is still connecting counts as online.
    boolean isOnline = netInfo != null && netInfo.isConnectedOrConnecting();
    // if no connection show alert and go back
    if (!isOnline)
    {
      AlertDialog.Builder noNetworkDialog = new AlertDialog.Builder(this);
      noNetworkDialog.setMessage(R.string.check_your_connection).setCancelable(true).setPositiveButton(android.R.string.ok,
        new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
            // Finishing returns to the previous screen, since this page cannot be shown without a
            // connection.
            MoreActivity.this.finish();
          }
        }).show();
    }
    // else load web page
    else
    {
      webView = (WebView) findViewById(R.id.WebView);
      webView.getSettings().setJavaScriptEnabled(true);
      // The URL is passed to loadUrl exactly as read from the resource.
      moreAppsUrl = new XmlVariablesReader(this).getMoreApps();
      webView.loadUrl(moreAppsUrl);
    }
  }

}
