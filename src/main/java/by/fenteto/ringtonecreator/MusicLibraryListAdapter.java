/*
 * Shows audio from the media store's external and internal tables in one merged list, with artist
 * and album, title and folder on each row. The constructor queries twice: clearCursor consumes the
 * first cursor to delete entries whose files are gone, and the second is displayed. createCursor
 * picks either all supported files outside excluded folders or only the app's own saved files.
 */
package by.fenteto.ringtonecreator;

import android.app.Activity;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import by.fenteto.ringtonecreator.soundfile.CheapSoundFile;

import java.io.File;
import java.util.ArrayList;

public class MusicLibraryListAdapter extends SimpleCursorAdapter {
	
    /**
     * The last column is the quoted external content URI, a constant string, so each row carries
     * the base URI of its table for clearCursor to append _ID to.
     */
    private static final String[] EXTERNAL_COLUMNS = {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.COMPOSER,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.IS_ALARM,
        MediaStore.Audio.Media.IS_NOTIFICATION,
        MediaStore.Audio.Media.IS_MUSIC,
        "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
    };
	
	
    /**
     * The constant here names the internal content URI, so rows still show their table after
     * merging.
     */
    private static final String[] INTERNAL_COLUMNS = {
    	MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.COMPOSER,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.IS_ALARM,
        MediaStore.Audio.Media.IS_NOTIFICATION,
        MediaStore.Audio.Media.IS_MUSIC,
        "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
    };
	
	/**
	 * LIKE patterns under the external storage folder, which createCursor puts before them, so
	 * both sub-folders of these paths are matched too.
	 */
	private static final String[] DIRS_TO_EXCLUDE = new String[] {
		Consts.RINGTONE_CREATOR_DIR + "/%",
		"/media/audio/ringtones%"
	};
	
	
	/**
	 * Indexes follow the projection: DATA 1, ARTIST 3, ALBUM 4. Artist and album both bind to
	 * row_artist, artist first, so a row with both shows "artist - album". Returning false leaves
	 * the default binding, as for the title.
	 */
	private static final ViewBinder mBinder = new ViewBinder() {
		final int DATA = 1;
		final int ALBUM = 4;
		final int ARTIST = 3;

		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if (!(view instanceof TextView)) return false;
			String str = cursor.getString(columnIndex);
			if (str == null) str = "";
			TextView tv = (TextView) view;
			// Empty values other than the album return false, so the default binding overwrites any
			// text left over from a recycled row.
			if (str.length() > 0) {
				if (columnIndex == ALBUM) {
					if (tv.getText().toString().length() > 0) {
						str = tv.getText().toString() + " - " + str;
					}
					tv.setText(str);
					return true;
				} else if (columnIndex == ARTIST) {
				   tv.setText(str);
				   return true;
				} else if (columnIndex == DATA) {
					// Shows only the folder, e.g. /sdcard/Music/a.mp3 becomes /sdcard/Music.
					File f = new File(str);
					str = f.getParentFile().getAbsolutePath();
					tv.setText(str);
					return true;
				}
			} else if (columnIndex == ALBUM) {
				// An empty album keeps the artist just bound to the shared view.
				return true;
			}
			return false;
		}
	};


	/**
	 * Five columns map to four view ids, so the fifth, _ID, gets no view.
	 */
	protected MusicLibraryListAdapter(Activity _activity, boolean _showAll) {
		super(_activity,
		      R.layout.one_song_row,
		      null, // no cursor yet
		      new String[]{ MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID },
		      new int[] { R.id.row_artist, R.id.row_artist, R.id.row_title, R.id.row_path }
		);
		// clearCursor closes the first cursor, so a fresh query is made for display, and it no
		// longer holds the deleted rows.
		clearCursor(createCursor(_activity, _showAll), _activity);
		changeCursor(createCursor(_activity, _showAll));
		setViewBinder(mBinder);
	}
	
	// Deletes media store entries whose files no longer exist
	protected void clearCursor(Cursor c, Activity _activity) {
		System.out.println("going to clear cursor");
		// On an empty cursor moveToFirst leaves it after the last row, so the loop ends at once.
		c.moveToFirst();

		for (;;) {
			if (c.isAfterLast()) {
				break;
			}
			int columnIdx = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			String filename = c.getString(columnIdx);
			File f = new File(filename);
			if (!f.exists()) {
				Log.d(MusicLibraryListAdapter.class.toString(), "Delete metadata of " + filename);

				// A merged cursor reports the columns of the table the current row came from, so
				// the internal URI column is tried first and then the external one.
				int idx = c.getColumnIndex(
			    		"\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"");
				if (idx == -1) {
					idx = c.getColumnIndex(
							"\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"");
				}
				// Base URI plus "/" plus the row's _ID, e.g. _ID 42 gives the base followed by
				// /42, which the resolver deletes.
				String uri = c.getString(idx) + "/" + c.getString(
						c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

				_activity.getContentResolver().delete(Uri.parse(uri), null, null);
			}
			
			c.moveToNext();
		}

		// Closes the cursor, so callers must not use it afterwards, and the activity must not
		// requery it when it restarts.
		_activity.stopManagingCursor(c);
		c.close();
	}
	
	
    /**
     * Runs one selection on both tables and merges the results, external rows first; the merged
     * cursor is handed to the activity to manage.
     */
    private static Cursor createCursor(Activity activity, boolean _showAll) {
    	ArrayList<String> args = new ArrayList<String>();
    	String selection = "(";
    	for (String ext : CheapSoundFile.getSupportedExtensions()) {
    		ext = "%." + ext;
    		args.add(ext);
    		// selection starts as "(" with length 1, so each term but the first gets an OR.
    		if (selection.length() > 1) {
    			selection += " OR ";
    		}
    		selection += "(_DATA LIKE ?)";
    	}
    	selection += ")";
    	// With extensions mp3 and wav this gives (((_DATA LIKE ?) OR (_DATA LIKE ?))) with args
    	// %.mp3 and %.wav, kept apart from the AND terms added next.
    	selection = "(" + selection + ")";
    	// The leading % lets a path match with any prefix before the storage root.
    	String storage = "%" + Environment.getExternalStorageDirectory().getAbsolutePath();
    	// Show all drops files in the excluded folders; otherwise only files in the app's folder
    	// whose composer contains the app name are kept.
    	if (_showAll) {
	    	for (int i = 0; i < DIRS_TO_EXCLUDE.length; i++) {
	    		selection += " AND (_DATA NOT LIKE ?)";
	    		args.add(storage + DIRS_TO_EXCLUDE[i]);
	    	}
    	} else {
    		selection += " AND (COMPOSER LIKE ?)";
    		String ownPart = "%" + activity.getResources().getString(R.string.app_name) + "%";
    		args.add(ownPart);
    		selection += " AND (_DATA LIKE ?)";
    		args.add(storage + Consts.RINGTONE_CREATOR_DIR + "/%");
    	}

    	String[] argsArray = args.toArray(new String[args.size()]);
    	Cursor c1 = getExternalAudioCursor(activity, selection, argsArray);
    	Cursor c2 = getInternalAudioCursor(activity, selection, argsArray);
    	Cursor c = new MergeCursor(new Cursor[] { c1, c2 });
    	
    	activity.startManagingCursor(c);
    	System.out.println("selection == " + selection);
    	for (int i = 0; i < args.size(); i++) {
    		System.out.println("args[" + i + "] == " + args.get(i));
    	}
    	return c;
    }

    private static Cursor getExternalAudioCursor(Activity activity, String selection, String[] argsArray) {
    	// Only the merged cursor is managed; it deactivates, requeries and closes both parts.
    	return activity.getContentResolver().query(
    			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
    			MusicLibraryListAdapter.EXTERNAL_COLUMNS, selection,
    			argsArray,
    	        MediaStore.Audio.Media.TITLE_KEY);
    }
    
    private static Cursor getInternalAudioCursor(Activity activity, String selection, String[] argsArray) {
    	return activity.getContentResolver().query(
    			MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
    			MusicLibraryListAdapter.INTERNAL_COLUMNS, selection,
    			argsArray,
    	        MediaStore.Audio.Media.TITLE_KEY);
    }

}
