/*
 * Shows the help text from the constants resource in a TextView and sets up the back button that
 * the base child activity provides.
 */
package by.fenteto.ringtonecreator.activities;

import android.os.Bundle;
import android.widget.TextView;

import by.fenteto.ringtonecreator.BaseChildActivity;
import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.XmlVariablesReader;

public class HelpActivity extends BaseChildActivity
{

  private TextView helpTextView;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help);

    helpTextView = (TextView) findViewById(R.id.helpTextView);
    helpTextView.setText(new XmlVariablesReader(this).getHelpText());
    initBackButton();
  }
}
