/*
 * Static helpers that make a given audio Uri the system default ringtone, alarm or notification
 * sound through RingtoneManager, each logging the change and showing a short confirmation toast.
 * The fourth helper sets nothing itself: it opens ChooseContactActivity with the Uri as intent
 * data so the sound can be assigned to one contact. The helpers share no state beyond the log tag.
 */
package by.fenteto.ringtonecreator;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class Setter {
	
	private static final String TAG = "Setter";
	
	public static void setAsDefaultRingtone(Context context, Uri ringtone) {
		Log.i(TAG, "Ringtone " + ringtone + " is default");
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringtone);
		// The toast is shown only after setActualDefaultRingtoneUri returns, so it appears only
		// when that call did not throw.
		Toast.makeText(context, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
	}
	
	public static void setAsDefaultAlarm(Context context, Uri ringtone) {
		Log.i(TAG, "Alarm " + ringtone + " is default");
		RingtoneManager.setActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_ALARM, ringtone);
		Toast.makeText(context, R.string.default_alarm_success_message,
				Toast.LENGTH_SHORT).show();
	}

	public static void setAsDefaultNotification(Context context, Uri ringtone) {
		Log.i(TAG, "Notification " + ringtone + " is default");
		RingtoneManager.setActualDefaultRingtoneUri(context,
				RingtoneManager.TYPE_NOTIFICATION, ringtone);
		Toast.makeText(context, R.string.default_notification_success_message,
				Toast.LENGTH_SHORT).show();
	}
	
	public static void assignToSpecificCaller(Context context, Uri ringtone) {
		
		System.out.println("private void assignToSpecificCaller() {");
		
		// This explicit intent targets the app's own chooser activity.
		Intent intent = new Intent(context, ChooseContactActivity.class);
		
		// The contact chooser reads the ringtone from the intent data
		intent.setData(ringtone);
        
        context.startActivity(intent);
	}
}
