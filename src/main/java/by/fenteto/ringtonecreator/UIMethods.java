package by.fenteto.ringtonecreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class UIMethods {

	/**
	 * Shows the message in an alert that cannot be cancelled; its OK button closes the activity.
	 */
	public static void showFinalAlert(final Activity activity, CharSequence message) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setCancelable(false)
				.show();
	}
}
