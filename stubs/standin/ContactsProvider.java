/*
 * Stand-in for the device's contacts store (authority "com.android.contacts"), which this host
 * does not have: one SQLite table of contacts with their name, custom ringtone and star, served at
 * content://com.android.contacts/contacts[/ID] and, narrowed by name, at .../contacts/filter/TEXT.
 * It holds the contacts that a run puts there.
 */
package standin;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

public class ContactsProvider extends StandInProvider {
    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    @Override
    protected String[] schema() {
        return new String[] { "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " display_name TEXT, custom_ringtone TEXT, starred INTEGER DEFAULT 0)" };
    }

    @Override
    protected String table(Uri uri) {
        return "contacts";
    }

    /** content://com.android.contacts/contacts/ID names one row. */
    @Override
    protected long rowId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() == 2 ? Long.parseLong(segments.get(1)) : -1;
    }

    /** On the filter URI, only the contacts whose name holds the filter's text. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 3 && segments.get(1).equals("filter")) {
            return super.query(uri, projection, "display_name LIKE ?",
                    new String[] { "%" + segments.get(2) + "%" }, sortOrder);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
