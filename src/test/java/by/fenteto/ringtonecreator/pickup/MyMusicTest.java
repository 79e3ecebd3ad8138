/*
 * Checks the My Music picker against a media store filled by Host.scan: which entries it lists and
 * in what layout, and that picking a row opens the editor on the same song. A second test covers
 * the title the metadata reader falls back to when the store has no entry for the file.
 */
package by.fenteto.ringtonecreator.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.ListView;

import by.fenteto.ringtonecreator.Host;
import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.SongMetadataReader;
import by.fenteto.ringtonecreator.Sounds;
import by.fenteto.ringtonecreator.edit.RingtoneEditActivity;
import by.fenteto.ringtonecreator.main.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My Music: the media library listed, and a song opened in the editor. */
@RunWith(RobolectricTestRunner.class)
public class MyMusicTest {

    @Test
    public void listsTheLibraryAndOpensASongInTheEditor() throws Exception {
        MainActivity main = Host.start();
        File first = Sounds.mp3(new File(Host.storage, "Music/first.mp3"), 2);
        File second = Sounds.wav(new File(Host.storage, "Download/second.wav"), 2);
        // own sits in the app's folder and gone is scanned for a file that is never written;
        // neither should appear.
        File own = Sounds.mp3(new File(Host.storage, "ringtonecreator/own.mp3"), 2);
        Host.scan(main, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, first, "First", "Ann", "Songs");
        Host.scan(main, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, second, "Second", "Bob", "Tunes");
        Host.scan(main, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, own, "Own", "Me", "Mine");
        Host.scan(main, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(Host.storage, "Music/gone.mp3"),
                "Gone", "Nobody", "Lost");

        Host.click(main, R.id.btn_mymusic);
        Activity pick = Host.follow(main);
        String screen = Host.screen(pick);
        // Each row shows the title, then artist - album, then the folder holding the file.
        assertTrue(screen, screen.contains("First\nAnn - Songs\n" + first.getParent() + "\n"));
        // Songs from the internal store are listed as well as external ones.
        assertTrue(screen, screen.contains("Second\nBob - Tunes\n" + second.getParent() + "\n"));
        assertFalse(screen.contains("Own"));
        assertFalse(screen.contains("Gone"));
        // After the list opens, the store itself no longer holds an entry for the missing file,
        // not only the list.
        Cursor gone = pick.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "title=?", new String[] { "Gone" }, null);
        assertEquals(0, gone.getCount());
        // The list requeries the cursors it manages when it comes back from the editor.
        for (Cursor managed : shadowOf(pick).getManagedCursors()) {
            assertFalse(managed.isClosed());
        }

        ListView list = pick.findViewById(R.id.musicLibraryListView);
        // Row 0 is First, which the editor then shows with its title and artist - album line.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity edit = Host.follow(pick);
        assertTrue(edit instanceof RingtoneEditActivity);
        screen = Host.screen(edit);
        assertTrue(screen, screen.contains("First\nAnn - Songs\n"));
    }

    @Test
    public void aSongTheStoreHasNoTitleForIsNamedAfterItsFile() throws Exception {
        MainActivity main = Host.start();
        File song = Sounds.mp3(new File(Host.storage, "Music/My Song.mp3"), 1);
        // Nothing was scanned, so the title comes from the file name without its extension: My
        // Song.mp3 gives My Song.
        assertEquals("My Song", new SongMetadataReader(main, song.getPath()).mTitle);
    }
}
