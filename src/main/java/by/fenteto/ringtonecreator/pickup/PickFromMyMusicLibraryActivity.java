/*
 * Shows the songs of the music library in a list. A click on a song reads that row's file path
 * from the cursor and opens the editor with the path as the intent's data.
 */
package by.fenteto.ringtonecreator.pickup;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import by.fenteto.ringtonecreator.BaseChildActivity;
import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.edit.RingtoneEditActivity;

/**
 * Shows the music library; a click on a song opens it in the editor.
 */
public class PickFromMyMusicLibraryActivity extends BaseChildActivity {

    private PickUpListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_from_my_music_library);
        initBackButton();

        listView = (PickUpListView) findViewById(R.id.musicLibraryListView);
        // The list view gets its data only through init, which must run before the click listener
        // can read a cursor.
        listView.init(this);
        listView.setOnItemClickListener(songClickListener);
    }

    private AdapterView.OnItemClickListener songClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor c = listView.getAdapter().getCursor();
            // The clicked position is the cursor row, so the cursor is moved there before DATA,
            // the file path, is read.
            c.moveToPosition(position);
            String filename = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            // The editor reads the file path back from the intent data.
            Intent intent = new Intent(PickFromMyMusicLibraryActivity.this, RingtoneEditActivity.class);
            intent.setData(Uri.parse(filename));
            startActivity(intent);
        }
    };
}
