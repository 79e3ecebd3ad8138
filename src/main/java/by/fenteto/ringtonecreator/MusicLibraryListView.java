/*
 * Abstract list of the music library: once inflated, init must be called with the host activity,
 * which is stored before the subclass builds mAdapter in initAdapter. getAdapter returns mAdapter
 * as a SimpleCursorAdapter.
 */
package by.fenteto.ringtonecreator;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public abstract class MusicLibraryListView extends ListView {
	
	private Activity activity;
	protected MusicLibraryListAdapter mAdapter;
	

	public MusicLibraryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void init(Activity _activity) {
		this.activity = _activity;
		setClickable(true);
		initAdapter();
	}
	
	protected abstract void initAdapter();

	@Override
	public final SimpleCursorAdapter getAdapter() {
		return mAdapter;
	}
	
	protected final Activity getActivity() {
		return activity;
	}
	
}
