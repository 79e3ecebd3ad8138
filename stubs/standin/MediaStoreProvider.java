/*
 * Stand-in for the device's media store (authority "media"), which this host does not have: the
 * audio tables of both volumes, content://media/external/audio/media and
 * content://media/internal/audio/media, on SQLite. Like the device's store it keeps title_key
 * from the title. It holds the songs that a run puts there, as the device's media scanner would.
 */
package standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

public class MediaStoreProvider extends StandInProvider {
    public static final String AUTHORITY = "media";

    private static final String COLUMNS = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " title TEXT, title_key TEXT, artist TEXT, album TEXT, composer TEXT, year INTEGER,"
            + " _size INTEGER, mime_type TEXT, is_ringtone INTEGER, is_alarm INTEGER,"
            + " is_notification INTEGER, is_music INTEGER)";

    @Override
    protected String[] schema() {
        return new String[] { "CREATE TABLE external" + COLUMNS, "CREATE TABLE internal" + COLUMNS };
    }

    /** The volume: the first path segment, "external" or "internal". */
    @Override
    protected String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** content://media/VOLUME/audio/media/ID names one row. */
    @Override
    protected long rowId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 3 ? Long.parseLong(segments.get(3)) : -1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put(MediaStore.Audio.Media.TITLE_KEY,
                MediaStore.Audio.keyFor(values.getAsString(MediaStore.Audio.Media.TITLE)));
        return super.insert(uri, values);
    }

    /** A row's MIME type, or the directory type for a whole volume. */
    @Override
    public String getType(Uri uri) {
        if (rowId(uri) < 0) {
            return "vnd.android.cursor.dir/audio";
        }
        Cursor c = query(uri, new String[] { MediaStore.Audio.Media.MIME_TYPE }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
