/*
 * Base of the stand-ins for the device's own content providers (media store, contacts), which
 * this host does not have: one in-memory SQLite table per URI path root, with query, insert,
 * update and delete by a row's URI or by a selection, and change notifications.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class StandInProvider extends ContentProvider {
    protected SQLiteDatabase db;

    /** The CREATE TABLE statements of the store. */
    protected abstract String[] schema();

    /** The table that the URI names. */
    protected abstract String table(Uri uri);

    /** The row id that the URI names, or -1 where it names a whole table. */
    protected abstract long rowId(Uri uri);

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String statement : schema()) {
            db.execSQL(statement);
        }
        return true;
    }

    /** The selection narrowed to the URI's row, if it names one. */
    protected String where(Uri uri, String selection) {
        if (rowId(uri) < 0) {
            return selection;
        }
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    protected String[] whereArgs(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        if (rowId(uri) >= 0) {
            args.add(Long.toString(rowId(uri)));
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[args.size()]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = db.query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        if (id < 0) {
            return null;
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
