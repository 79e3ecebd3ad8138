/*
 * A music-library list that swaps in its own adapter. initAdapter overrides the inherited hook,
 * builds a PickUpListAdapter from the hosting activity, stores it in the inherited mAdapter field
 * and attaches it.
 */
package by.fenteto.ringtonecreator.pickup;

import android.content.Context;
import android.util.AttributeSet;

import by.fenteto.ringtonecreator.MusicLibraryListView;

/**
 * List view showing all music library
 * It uses its own adapter
 */
class PickUpListView extends MusicLibraryListView {
    public PickUpListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void initAdapter(){
        try {
            // If the adapter constructor throws SecurityException or IllegalArgumentException,
            // only the stack trace is printed and no adapter is attached here.
            mAdapter = new PickUpListAdapter(getActivity());
            setAdapter(mAdapter);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

}
