/*
 * Checks the Manage My Ringtones screen against files written by the app's own metadata writers.
 * It covers which files the screen lists, how its single player moves between rows, and what each
 * of the six config choices does. open() builds the shared fixtures and the screen, and press(),
 * background(), player() and configure() drive a row and read its state. Each test calls open()
 * first, since the fields are only set there.
 */
package by.fenteto.ringtonecreator.managemyringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListView;

import by.fenteto.ringtonecreator.ChooseContactActivity;
import by.fenteto.ringtonecreator.FileKind;
import by.fenteto.ringtonecreator.Host;
import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.SongMetadataReader;
import by.fenteto.ringtonecreator.SongMetadataWriter;
import by.fenteto.ringtonecreator.Sounds;
import by.fenteto.ringtonecreator.main.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Manage My Ringtones: what the app saved, listed, played, set, assigned, deleted and shared. */
@RunWith(RobolectricTestRunner.class)
public class ManageMyRingtonesTest {
    private MainActivity main;
    private Activity manage;
    /**
     * Set by open(): the edited MP3 and the voice recording in the app's own folder that the
     * screen should list.
     */
    private File tune;
    private File voice;

    /** An edited MP3 and a recording saved by the app's own writers, and a song of the library. */
    private void open() throws Exception {
        main = Host.start();
        // A library song outside the app's folder; it lends the edited file its metadata but must
        // not be listed itself.
        File song = Sounds.mp3(new File(Host.storage, "Music/song.mp3"), 30);
        Host.scan(main, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, "Tune", "Ann", "Hits");
        tune = Sounds.mp3(new File(Host.storage, "ringtonecreator/Tune - Ann.mp3"), 20);
        // Tagged as a ringtone with the song's title, artist and album, which is how its row gets
        // the title Tune.
        SongMetadataWriter.writeMetadataToMusic(main, tune.getPath(), new SongMetadataReader(main, song.getPath()),
                FileKind.FILE_KIND_RINGTONE);
        voice = Sounds.threeGp(new File(Host.storage, "ringtonecreator/Hello.3gp"), 5);
        SongMetadataWriter.writeMetadataToRecord(main, voice.getPath());
        Host.click(main, R.id.btn_managemyringtones);
        manage = Host.follow(main);
    }

    private ListView list() {
        return manage.findViewById(R.id.musicLibraryListView);
    }

    private RingtoneMediaPlayer player() {
        // Reads the activity's private mPlayer field by reflection, so renaming that field breaks
        // these tests.
        return org.robolectric.util.ReflectionHelpers.getField(manage, "mPlayer");
    }

    private void press(int row, int button) {
        list().getChildAt(row).findViewById(button).performClick();
        // Idles so that work the click posts runs before the caller checks the result.
        Host.idle();
    }

    private int background(int row) {
        // Gives the drawable resource the play button's background was made from, which tells the
        // play icon from the stop icon.
        return shadowOf(list().getChildAt(row).findViewById(R.id.playImageButton).getBackground()).getCreatedFromResId();
    }

    /** Opens a row's config dialog and picks a choice. */
    private void configure(int row, int choice) {
        press(row, R.id.configImageButton);
        AlertDialog dialog = (AlertDialog) Host.dialog(manage);
        // Six choices; the indices used below are 0 ringtone, 1 contact, 2 notification, 3 alarm,
        // 4 delete, 5 share.
        assertEquals(6, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, choice, choice);
        // Confirms with the positive button; for delete this brings up a second question instead
        // of acting.
        Host.answer(manage, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void listsWhatTheAppSavedAndPlaysOneRowAtATime() throws Exception {
        open();
        String screen = Host.screen(manage);
        // Row titles: the recording Hello and the edited Tune.
        assertTrue(screen, screen.contains("Hello\n") && screen.contains("Tune\n"));
        // Hits, the album of the library song, appears nowhere, so the library song itself is not
        // listed.
        assertFalse(screen, screen.contains("Hits"));
        assertEquals(2, list().getCount());

        press(0, R.id.playImageButton);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.mmr_stop_btn, background(0));
        press(0, R.id.playImageButton);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.mmr_play_btn, background(0));

        // Starting row 1 while row 0 plays moves the one player to the tune and puts row 0's icon
        // back to play.
        press(0, R.id.playImageButton);
        press(1, R.id.playImageButton);
        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource(tune.getPath()), shadowOf(player()).getDataSource());
        assertEquals(R.drawable.mmr_play_btn, background(0));
        assertEquals(R.drawable.mmr_stop_btn, background(1));

        // Opening a row's config dialog stops playback; the dialog is then cancelled with the
        // negative button.
        press(1, R.id.configImageButton);
        assertFalse(player().isPlaying());
        Host.answer(manage, DialogInterface.BUTTON_NEGATIVE);
        press(1, R.id.playImageButton);
        RingtoneMediaPlayer player = player();
        // Destroying the screen must release the player, which Robolectric reports as the END
        // state.
        Host.destroy(manage);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void eachConfigChoiceDoesWhatItSays() throws Exception {
        open();
        // Indexed by choice; choice 1 assigns to a contact instead of a setting, so its slot is
        // null and the loop leaves it out.
        String[] settings = { Settings.System.RINGTONE, null, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
        for (int choice : new int[] { 0, 2, 3 }) {
            // Row 0 is the recording, so each setting should end up holding the voice file's path.
            configure(0, choice);
            assertEquals(voice.getPath(), Settings.System.getString(manage.getContentResolver(), settings[choice]));
        }

        configure(1, 1);
        // The contact chooser gets the tune's path as its data.
        Intent chooser = shadowOf(manage).getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(tune.getPath(), chooser.getDataString());

        configure(1, 5);
        Intent share = shadowOf(manage).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps a send intent that carries the tune as a file URI stream.
        Intent email = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(Uri.parse("file://" + tune.getPath()), email.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete asks first; only the positive answer removes the file and its row, and the other
        // file stays.
        configure(1, 4);
        assertTrue(Host.screen(manage).contains(manage.getString(R.string.confirm_delete_ringtone)));
        // The list binds its first row again while the question is open.
        list().getAdapter().getView(0, null, list());
        Host.answer(manage, DialogInterface.BUTTON_POSITIVE);
        assertFalse(tune.exists());
        assertEquals(1, list().getCount());
        assertTrue(voice.exists());
    }
}
