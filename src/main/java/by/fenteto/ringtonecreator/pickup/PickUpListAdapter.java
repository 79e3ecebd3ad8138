package by.fenteto.ringtonecreator.pickup;

import android.app.Activity;

import by.fenteto.ringtonecreator.MusicLibraryListAdapter;

/**
 * Lists the whole music library, apart from the app's own folders.
 */
class PickUpListAdapter extends MusicLibraryListAdapter {

    PickUpListAdapter(Activity activity) {
        super(activity, true);
    }
}
