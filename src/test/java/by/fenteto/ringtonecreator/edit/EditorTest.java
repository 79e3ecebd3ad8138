/*
 * Drives the ringtone editor from picking a song in My Music through moving its range, playing it
 * and saving it in each of the ways the save dialog offers. Songs are built by Sounds in MP3, WAV
 * and 3GP form, written under external storage and put into the media store with the title Tune,
 * artist Ann and album Hits, from which the saved names such as "Tune - Ann.mp3" are made. Helpers
 * open the editor and wait for it to load, read the marker positions and time labels, drag with
 * raw touch events and tap buttons through the window as a finger does. The save test counts on
 * three saves reaching the free limit for a fourth.
 */
package by.fenteto.ringtonecreator.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import by.fenteto.ringtonecreator.ChooseContactActivity;
import by.fenteto.ringtonecreator.Host;
import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.Sounds;
import by.fenteto.ringtonecreator.activities.SaveReachedLimitActivity;
import by.fenteto.ringtonecreator.main.MainActivity;
import by.fenteto.ringtonecreator.soundfile.CheapSoundFile;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The ringtone editor, opened from My Music on songs longer than the free 20 s. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Set by each test from Host.start; scan and open need it first.
     */
    private MainActivity main;

    /** Puts the song in the store, as the media scanner does. */
    private File scan(File song) {
        Host.scan(main, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, "Tune", "Ann", "Hits");
        return song;
    }

    /** Picks the song in My Music and waits for the editor to load it. */
    private RingtoneEditActivity open(File song) throws Exception {
        // The song must already be scanned, since the picker lists media store rows.
        Host.click(main, R.id.btn_mymusic);
        Activity pick = Host.follow(main);
        ListView list = pick.findViewById(R.id.musicLibraryListView);
        Cursor c = ((CursorAdapter) list.getAdapter()).getCursor();
        int position = 0;
        // Walks the picker's cursor to the row whose _data is the song's path; position then is
        // its list index. A song that is not there runs the cursor past its end.
        for (c.moveToFirst(); !c.getString(c.getColumnIndex("_data")).equals(song.getPath()); c.moveToNext()) {
            position++;
        }
        list.performItemClick(null, position, 0);
        RingtoneEditActivity edit = (RingtoneEditActivity) Host.follow(pick);
        // Finishing the picker keeps it from being the activity that the next Host.follow reads
        // from.
        pick.finish();
        // The editor is ready once its player exists and the waveform knows its length; waitFor
        // gives up after 10 s, and the asserts that follow then fail.
        Host.waitFor(() -> ReflectionHelpers.getField(edit, "mPlayer") != null && waveform(edit).maxPos() > 0);
        return edit;
    }

    private static WaveformView waveform(Activity edit) {
        return edit.findViewById(R.id.waveform);
    }

    private static int markerX(Activity edit, int id) {
        return ((MarkerImageView) edit.findViewById(id)).getMarkerX();
    }

    private static String times(Activity edit) {
        return ((TimeTextView) edit.findViewById(R.id.txt_starttime)).getText() + " "
                + ((TimeTextView) edit.findViewById(R.id.txt_endtime)).getText() + " "
                + ((TimeTextView) edit.findViewById(R.id.txt_deltatime)).getText();
    }

    private static void touch(View view, int action, float x) {
        // The down time is 0 and y is fixed at 10, since only x matters for markers and the
        // waveform.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    /**
     * One move straight from start to end, so the view sees a single jump of to minus from pixels.
     */
    private static void drag(View view, float from, float to) {
        touch(view, MotionEvent.ACTION_DOWN, from);
        touch(view, MotionEvent.ACTION_MOVE, to);
        touch(view, MotionEvent.ACTION_UP, to);
        Host.idle();
    }

    /** Touches the button at its centre through the window, as a finger does. */
    private static void tap(Activity activity, int id) {
        View button = activity.findViewById(id);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        // Dispatching through the decor view, unlike performClick, lets the view hierarchy decide
        // which view the touch lands on, so a covered or off-screen button would not get it.
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle();
    }

    /** Saves with a touch on Save and returns the five-choice dialog. */
    private static AlertDialog save(Activity edit) throws Exception {
        tap(edit, R.id.saveButton);
        // The save dialog may need more than one pass of the main looper; it is ready when its
        // list view exists.
        Host.waitFor(() -> Host.dialog(edit) instanceof AlertDialog
                && ((AlertDialog) Host.dialog(edit)).getListView() != null);
        return (AlertDialog) Host.dialog(edit);
    }

    /** Picks a row of the save dialog and presses OK. */
    private static void choose(Activity edit, int row) {
        AlertDialog dialog = (AlertDialog) Host.dialog(edit);
        // Selects the row, then OK carries out the choice.
        dialog.getListView().performItemClick(null, row, row);
        Host.answer(edit, DialogInterface.BUTTON_POSITIVE);
    }

    private static File saved(String name) {
        // Saved files go into ringtonecreator under external storage.
        return new File(Host.storage, "ringtonecreator/" + name);
    }

    @Test
    public void loadsAnMp3ShowsItsRangeAndMovesIt() throws Exception {
        main = Host.start();
        RingtoneEditActivity edit = open(scan(Sounds.mp3(new File(Host.storage, "Music/tune.mp3"), 30)));
        String screen = Host.screen(edit);
        // The title line, then "artist - album".
        assertTrue(screen, screen.contains("Tune\nAnn - Hits\n"));
        // A 30 s song opens with the range from 0 to the free 20 s: start, end and length.
        assertEquals("00:00.0 00:20.0 20.0", times(edit));
        View save = edit.findViewById(R.id.saveButton);
        int[] at = new int[2];
        save.getLocationInWindow(at);
        // Save must lie wholly within the window width to be tappable.
        assertTrue(at[0] + " " + save.getWidth(), at[0] >= 0 && save.getWidth() > 0
                && at[0] + save.getWidth() <= edit.getWindow().getDecorView().getWidth());
        WaveformView waveform = waveform(edit);
        assertEquals(waveform.getLeft(), markerX(edit, R.id.startmarker));
        assertEquals(waveform.secondsToPixels(20), markerX(edit, R.id.endmarker));

        int start = markerX(edit, R.id.startmarker);
        int end = markerX(edit, R.id.endmarker);
        // Dragging the start marker 20 px moves both markers, so the range stays 20 s long.
        drag(edit.findViewById(R.id.startmarker), 100, 120);
        assertEquals(start + 20, markerX(edit, R.id.startmarker));
        assertEquals(end + 20, markerX(edit, R.id.endmarker));
        int deciseconds = waveform.pixelsToMillisecs(20) / 100;
        assertEquals(deciseconds, ((TimeTextView) edit.findViewById(R.id.txt_starttime)).getDeciSeconds());
        // The end stays 200 deciseconds, 20 s, after the start.
        assertEquals(deciseconds + 200, ((TimeTextView) edit.findViewById(R.id.txt_endtime)).getDeciSeconds());

        drag(waveform, 200, 150);
        // Dragging the waveform left by 50 px scrolls it 50 px on.
        assertEquals(50, waveform.getOffset());
    }

    @Test
    public void playsTheRangeAndStopsAtTheEndMarker() throws Exception {
        main = Host.start();
        RingtoneEditActivity edit = open(scan(Sounds.mp3(new File(Host.storage, "Music/tune.mp3"), 30)));
        MediaPlayer player = ReflectionHelpers.getField(edit, "mPlayer");
        WaveformView waveform = waveform(edit);
        tap(edit, R.id.playButton);
        assertTrue(player.isPlaying());
        tap(edit, R.id.playButton);
        assertFalse(player.isPlaying());
        // Space toggles playback as the play button does.
        edit.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        Host.idle();
        assertTrue(player.isPlaying());

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Drawing a frame is what moves the playback marker and the position label.
        Host.draw(edit);
        // After 5 s of playing from 0 the preview marker sits at the 5000 ms pixel.
        assertEquals(waveform.millisecsToPixels(5000), markerX(edit, R.id.marker_preview));
        assertEquals("00:05.0", ((TimeTextView) edit.findViewById(R.id.txt_positiontime)).getText().toString());

        // 16 s more gives 21 s, past the end marker at 20 s, so playback has stopped and the
        // waveform shows no playback position.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        Host.draw(edit);
        assertFalse(player.isPlaying());
        assertEquals(-1, waveform.getPlayback());
    }

    @Test
    public void savesTheRangeAndUsesItAsEachChoiceSays() throws Exception {
        main = Host.start();
        File song = scan(Sounds.mp3(new File(Host.storage, "Music/tune.mp3"), 30));
        String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
        // Each save of the same song adds a number, since the earlier files exist.
        String[] names = { "Tune - Ann.mp3", "Tune - Ann1.mp3", "Tune - Ann2.mp3" };
        for (int i = 0; i < 3; i++) {
            RingtoneEditActivity edit = open(song);
            save(edit);
            File out = saved(names[i]);
            CheapSoundFile written = CheapSoundFile.create(out.getPath(), null);
            // 20 s of 1152-sample frames at 44100 Hz is 765.6 frames, rounded to 766.
            assertEquals(Math.round(20 / Sounds.MP3_FRAME_SECONDS), written.getNumFrames());
            // Rows 1, 3 and 4 make the file the default ringtone, notification and alarm in turn.
            choose(edit, new int[] { 1, 3, 4 }[i]);
            assertTrue(edit.isFinishing());
            Cursor row = main.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(out.getPath()),
                    new String[] { "_id", "is_ringtone", "is_notification", "is_alarm" }, "_data=?",
                    new String[] { out.getPath() }, null);
            assertTrue(row.moveToFirst());
            // The flag checked is is_ringtone, is_notification or is_alarm by turn, columns 1 to 3
            // of the query.
            assertEquals(1, row.getInt(1 + i));
            // The system setting holds the file's media store URI followed by its row id.
            assertEquals(MediaStore.Audio.Media.getContentUriForPath(out.getPath()) + "/" + row.getLong(0),
                    Settings.System.getString(main.getContentResolver(), settings[i]));
        }
        // Three saves reach the free limit.
        RingtoneEditActivity edit = open(song);
        // A plain click is enough here, as Save goes to the upgrade screen without a dialog.
        Host.click(edit, R.id.saveButton);
        assertTrue(Host.follow(edit) instanceof SaveReachedLimitActivity);
        assertTrue(edit.isFinishing());
        // The fourth save writes no file.
        assertFalse(saved("Tune - Ann3.mp3").exists());
    }

    @Test
    public void savesWavAndThreeGpRangesAsARingtoneOrForAContact() throws Exception {
        main = Host.start();
        RingtoneEditActivity edit = open(scan(Sounds.wav(new File(Host.storage, "Music/tune.wav"), 30)));
        assertEquals("00:00.0 00:20.0 20.0", times(edit));
        save(edit);
        File wav = saved("Tune - Ann.wav");
        // 20 s of 8000 Hz samples in frames of 1024 is 156.25, rounded to 156.
        assertEquals(Math.round(20 * 8000 / 1024.0), CheapSoundFile.create(wav.getPath(), null).getNumFrames());
        // Row 0 marks the file as a ringtone without making it the default, so the setting stays
        // null.
        choose(edit, 0);
        assertTrue(edit.isFinishing());
        Cursor row = main.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(wav.getPath()),
                new String[] { "is_ringtone" }, "_data=?", new String[] { wav.getPath() }, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        assertEquals(null, Settings.System.getString(main.getContentResolver(), Settings.System.RINGTONE));

        edit = open(scan(Sounds.threeGp(new File(Host.storage, "Music/tune.3gp"), 30)));
        assertEquals("00:00.0 00:20.0 20.0", times(edit));
        save(edit);
        File threeGp = saved("Tune - Ann.3gp");
        // Sounds.threeGp writes 50 frames a second, so 20 s are 1000 frames.
        assertEquals(1000, CheapSoundFile.create(threeGp.getPath(), null).getNumFrames());
        choose(edit, 2);
        // Row 2 starts the contact chooser with the saved file's path as data.
        Intent choose = shadowOf(edit).getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals(threeGp.getPath(), choose.getDataString());
    }

    @Test
    public void filesItCannotReadShowAnErrorWhoseOkClosesTheEditor() throws Exception {
        main = Host.start();
        // An unknown extension names it after the error, a missing extension has its own message,
        // and an .mp3 holding text cannot be read.
        String[][] cases = { { "song.ogg", main.getString(R.string.bad_extension_error) + " ogg" },
                { "song", main.getString(R.string.no_extension_error) },
                { "song.mp3", main.getString(R.string.read_error) } };
        for (String[] c : cases) {
            File file = new File(Host.storage, "Music/" + c[0]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "not a sound".getBytes());
            // The editor is built directly with the file path as data, without My Music or the
            // media store.
            Activity edit = Robolectric.buildActivity(RingtoneEditActivity.class,
                    new Intent().setData(Uri.parse(file.getPath()))).setup().get();
            Host.waitFor(() -> Host.screen(edit).contains(c[1]));
            assertTrue(c[0], Host.screen(edit).contains(c[1]));
            // OK on the error closes the editor.
            Host.answer(edit, DialogInterface.BUTTON_POSITIVE);
            assertTrue(edit.isFinishing());
        }
    }
}
