/*
 * Lists the phone's contacts by display name and gives the chosen contact the ringtone whose URI
 * arrives as the intent's data. onCreate stores that URI and fills the list from the contacts
 * provider. Each edit of the search field runs a new query and swaps in the adapter's cursor. A
 * click writes the stored URI as that contact's custom ringtone, shows a toast with the contact's
 * name and closes the screen.
 */
package by.fenteto.ringtonecreator;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists the contacts, narrowed by the search field; choosing one gives it the ringtone whose URI
 * is the intent data.
 */
public class ChooseContactActivity extends ListActivity implements TextWatcher {

	/**
	 * _ID must be in the projection because a cursor adapter needs an _id column, and it is also
	 * the id that onListItemClick receives.
	 */
	private static final String[] COLUMNS = { Contacts._ID, Contacts.DISPLAY_NAME,
			Contacts.CUSTOM_RINGTONE, Contacts.STARRED };
	private static final String STAR = "\u2605";

	private SimpleCursorAdapter mAdapter;
	private Uri mRingtoneUri;

	/**
	 * STARRED holds 1 for a starred contact, which shows a star; any other value shows nothing.
	 */
	private static final SimpleCursorAdapter.ViewBinder mBinder = new SimpleCursorAdapter.ViewBinder() {
		// Returning false for every other column lets the adapter set their text itself, so the
		// name and the ringtone URI show as plain strings.
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if (!cursor.getColumnName(columnIndex).equals(Contacts.STARRED)) {
				return false;
			}
			((TextView) view).setText(cursor.getInt(columnIndex) == 1 ? STAR : "");
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_contact);

		mRingtoneUri = getIntent().getData();

		// Flags 0 means no automatic requery; the list is refreshed only through changeCursor in
		// afterTextChanged, which also closes the old cursor.
		mAdapter = new SimpleCursorAdapter(this, R.layout.contact_row, query(""),
				new String[] { Contacts.DISPLAY_NAME, Contacts.CUSTOM_RINGTONE, Contacts.STARRED },
				new int[] { R.id.row_display_name, R.id.row_ringtone, R.id.row_starred }, 0);
		mAdapter.setViewBinder(mBinder);
		setListAdapter(mAdapter);

		((EditText) findViewById(R.id.search_filter)).addTextChangedListener(this);
	}

	/**
	 * An empty filter lists every contact; any other text only those whose name holds it.
	 */
	private Cursor query(String filter) {
		Uri uri = Contacts.CONTENT_URI;
		if (filter.length() > 0) {
			// Encoding keeps characters such as "/" in the typed text from splitting the URI path,
			// so "A/B" is matched as one filter.
			uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
		}
		return getContentResolver().query(uri, COLUMNS, null, null, Contacts.DISPLAY_NAME + " ASC");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = mAdapter.getCursor();
		// The adapter shows rows in cursor order, so the clicked position is also the cursor row;
		// the cursor must be moved there before the name is read.
		c.moveToPosition(position);
		String name = c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));

		ContentValues values = new ContentValues();
		values.put(Contacts.CUSTOM_RINGTONE, mRingtoneUri.toString());
		// id is the row's _ID, so this update touches only the clicked contact.
		getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), values,
				null, null);

		Toast.makeText(this, getString(R.string.success_contact_ringtone) + " " + name,
				Toast.LENGTH_SHORT).show();
		finish();
	}

	public void afterTextChanged(Editable s) {
		// Clearing the field gives an empty string, which brings the full list back.
		mAdapter.changeCursor(query(s.toString()));
	}

	/**
	 * The TextWatcher interface requires this method; only afterTextChanged does any work.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
