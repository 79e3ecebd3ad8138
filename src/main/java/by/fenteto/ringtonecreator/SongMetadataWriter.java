/*
 * Registers a freshly written audio file in the MediaStore audio table. Both public methods follow
 * the same path. Each measures the file and deletes it with an alert if it is 512 bytes or
 * smaller. Otherwise each builds ContentValues with the path, title, size, MPEG mime type, fixed
 * artist and album strings and kind flags, removes any row with the same path, inserts the new row
 * and then raises a success counter in the activity's private preferences. The record variant
 * always marks a ringtone and titles it from the file name. The music variant takes title and year
 * from a SongMetadataReader, sets the flags from a FileKind and returns the inserted row's Uri.
 */
package by.fenteto.ringtonecreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

public class SongMetadataWriter {
	
	/**
	 * Sizes are in bytes and the check is inclusive: a 512-byte file is rejected and a 513-byte
	 * file is kept.
	 */
	private static final long MIN_FILE_SIZE = 512;
	private static final String MIME_TYPE = "audio/mpeg";
	private static final String PREF_SUCCESS_COUNT = "success_count";
	
	public static void writeMetadataToRecord(Activity parent, String filename) {
		
		// Get the file size just saved
        File f = new File(filename);

        // File.length returns 0 for a file that does not exist, so a missing file also takes the
        // too-small branch.
        long fileSize = f.length();

        if (fileSize <= MIN_FILE_SIZE) {
        	Log.d(SongMetadataWriter.class.toString(), "File size of " + filename + " is only " + fileSize);

        	boolean deleted = f.delete();
        	if ( deleted )
        	{
        		Log.d(SongMetadataWriter.class.toString(), "File " + filename + " was successfully deleted");
        	}
        	else
        	{
        		Log.e(SongMetadataWriter.class.toString(), "File " + filename + " was not deleted!");
        	}

            // The dialog cannot be cancelled, and the OK button has a null listener, so pressing
            // it only closes the dialog.
            new AlertDialog.Builder(parent)
                .setTitle(R.string.alert_title_failure)
                .setMessage(R.string.too_small_error)
                .setPositiveButton(R.string.alert_ok_button, null)
                .setCancelable(false)
                .show();
            return;
        }

        ContentValues values = new ContentValues();
        
        values.put(MediaStore.MediaColumns.DATA,
        		filename);
        
        // Title is the file name without its extension
        String title = f.getName().substring(0, f.getName().indexOf('.'));
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPE);
        values.put(MediaStore.Audio.Media.ARTIST,
        		parent.getResources().getString(R.string.artist_for_created_ringtones));
        values.put(MediaStore.Audio.Media.ALBUM,
        		parent.getResources().getString(R.string.album_for_created_ringtones));
        // The year is taken from the clock at save time, not from the audio.
        values.put(MediaStore.Audio.Media.YEAR,
                Calendar.getInstance().get(Calendar.YEAR));
        // A recording is always registered as a ringtone only.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The "_record" suffix separates these entries from writeMetadataToMusic entries, whose
        // composer is the bare app name.
        values.put(MediaStore.Audio.Media.COMPOSER,
        		parent.getResources().getString(R.string.app_name)
        		+ "_record");

        // Replace any existing entry for this path, then insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(filename);
        // Deleting by path first keeps one row per file when the same path is saved again.
        parent.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA
				+ "=?", new String[] { filename });
        parent.getContentResolver().insert(uri, values);
        
        Log.d(SongMetadataWriter.class.toString(), "Metadata is written: " + values.toString());
        
        updatePreferences(parent);
	}
	
	public static Uri writeMetadataToMusic(Activity parent, String filename, SongMetadataReader songMetadataReader, FileKind fileKind) {
		
		// Get the file size just saved
        File f = new File(filename);

        long fileSize = f.length();

        if (fileSize <= MIN_FILE_SIZE) {
            f.delete();

            new AlertDialog.Builder(parent)
                .setTitle(R.string.alert_title_failure)
                .setMessage(R.string.too_small_error)
                .setPositiveButton(R.string.alert_ok_button, null)
                .setCancelable(false)
                .show();
            // Callers must handle null, which means the file was deleted and nothing was inserted.
            return null;
        }

        ContentValues values = new ContentValues();
        
        values.put(MediaStore.MediaColumns.DATA,
        		filename);
        
        // Title is taken from the source song's metadata
        values.put(MediaStore.MediaColumns.TITLE, songMetadataReader.mTitle);
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPE);
        values.put(MediaStore.Audio.Media.ARTIST,
        		parent.getResources().getString(R.string.artist_for_created_ringtones));
        values.put(MediaStore.Audio.Media.ALBUM,
        		parent.getResources().getString(R.string.album_for_created_ringtones));
        values.put(MediaStore.Audio.Media.YEAR, songMetadataReader.mYear);
        // For each FileKind these four comparisons make at most one flag true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, (fileKind == FileKind.FILE_KIND_RINGTONE));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, (fileKind == FileKind.FILE_KIND_NOTIFICATION));
        values.put(MediaStore.Audio.Media.IS_ALARM, (fileKind == FileKind.FILE_KIND_ALARM));
        values.put(MediaStore.Audio.Media.IS_MUSIC, (fileKind == FileKind.FILE_KIND_MUSIC));
        values.put(MediaStore.Audio.Media.COMPOSER,
        		parent.getResources().getString(R.string.app_name));

        // Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(filename);
        
        int delCount = parent.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA
				+ "=?", new String[] { filename });
		System.out.println("rows deleted = " + delCount);
        
		// insert returns the Uri of the new row, and that Uri is the method's result.
		final Uri newUri = parent.getContentResolver().insert(uri, values);
        
        Log.d(SongMetadataWriter.class.toString(), "Metadata is written: " + values.toString());
        
        updatePreferences(parent);
        
		return newUri;
	}
	
	private static void updatePreferences( Activity parent )
	{
		// getPreferences uses a file private to the calling activity's class, so counts made from
		// different activities are kept apart.
		SharedPreferences prefs = parent.getPreferences(Context.MODE_PRIVATE);
		int successCount = prefs.getInt(PREF_SUCCESS_COUNT, 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// A missing key reads as 0, so the first success stores 1; commit writes synchronously on
		// the calling thread.
		prefsEditor.putInt(PREF_SUCCESS_COUNT, (successCount + 1) );
		prefsEditor.commit();
	}
}
