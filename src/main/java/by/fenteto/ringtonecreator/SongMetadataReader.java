package by.fenteto.ringtonecreator;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Reads a song's title, artist, album and year from the media store row whose DATA is the file's
 * path. Fields the store does not hold stay empty; the title then falls back to the file's name
 * without its extension.
 */
public class SongMetadataReader {

	private static final Uri[] VOLUMES = {
		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		MediaStore.Audio.Media.INTERNAL_CONTENT_URI
	};

	public String mTitle = "";
	public String mArtist = "";
	public String mAlbum = "";
	public String mYear = null;

	public SongMetadataReader(Activity activity, String filename) {
		for (Uri volume : VOLUMES) {
			Cursor c = activity.getContentResolver().query(volume,
					new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
							MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR },
					MediaStore.Audio.Media.DATA + "=?", new String[] { filename }, null);
			if (c == null) {
				continue;
			}
			try {
				if (c.moveToFirst()) {
					mTitle = orEmpty(c.getString(0));
					mArtist = orEmpty(c.getString(1));
					mAlbum = orEmpty(c.getString(2));
					mYear = c.getString(3);
					break;
				}
			} finally {
				c.close();
			}
		}
		if (mTitle.length() == 0) {
			String name = new File(filename).getName();
			int dot = name.lastIndexOf('.');
			mTitle = dot > 0 ? name.substring(0, dot) : name;
		}
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}
}
