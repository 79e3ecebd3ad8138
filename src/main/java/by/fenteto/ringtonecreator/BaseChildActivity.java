/*
 * Base for ad-showing child screens: calling initBackButton after setting a layout that has
 * R.id.backButton makes tapping that button finish the activity.
 */
package by.fenteto.ringtonecreator;

import android.view.View;
import android.widget.ImageButton;

import by.fenteto.ringtonecreator.ads.AdmobActivity;

public class BaseChildActivity extends AdmobActivity {
	
	private ImageButton backButton;

	protected void initBackButton() {
		backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(backListener);
	}

	private View.OnClickListener backListener = new View.OnClickListener(){
		public void onClick(View v) {
			finish();
		}
	};

}
