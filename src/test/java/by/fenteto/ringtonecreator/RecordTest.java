/*
 * Drives the voice recorder screen from the main menu through recording, the preview it opens and
 * saving or dropping the recording. Each test starts the app with Host, opens the record screen,
 * and plays the microphone's part by writing a 3GP file (or 300 zero bytes) where the recorder
 * writes before stopping it. Button states are read from the drawable each background was made
 * from, and the preview's result is fed back into the record screen by hand, since nothing else
 * delivers it here. The limit tests move the main looper's clock forward and also sleep, so the
 * app's timer threads get real time to run.
 */
package by.fenteto.ringtonecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import by.fenteto.ringtonecreator.activities.SaveReachedLimitActivity;
import by.fenteto.ringtonecreator.main.MainActivity;
import by.fenteto.ringtonecreator.record.RecordActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** My Voice: record, preview and save a voice ringtone. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "by.fenteto.ringtonecreator.record")
public class RecordTest {
    /**
     * Set by openRecordScreen and used by the save tests to query the media store.
     */
    private MainActivity main;
    /**
     * The record screen under test; recordOnce and back need it set, so openRecordScreen must run
     * first.
     */
    private RecordActivity record;

    /**
     * The resource id the view's background drawable was built from, which tells apart the record,
     * stop and play states of a button.
     */
    private static int background(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Starts the app and opens My Voice. */
    private void openRecordScreen() throws Exception {
        main = Host.start();
        Host.click(main, R.id.btn_myvoice);
        record = (RecordActivity) Host.follow(main);
    }

    /**
     * Opens a fresh app and record screen, records once and returns the preview that stopping
     * opens.
     */
    private Activity recordAndStop(boolean small) throws Exception {
        openRecordScreen();
        return recordOnce(small);
    }

    /** Records, with the microphone's bytes put where the recorder writes, and stops. */
    private Activity recordOnce(boolean small) throws Exception {
        // The first click starts recording, shown by the stop drawable; the second click below
        // stops it.
        Host.click(record, R.id.recordButton);
        assertEquals(R.drawable.btn_trim_stop, background(record, R.id.recordButton));
        MediaRecorder recorder = ReflectionHelpers.getField(record, "mMediaRecorder");
        File recording = new File(shadowOf(recorder).getOutputPath());
        // Recordings go into ringtonecreator under external storage, named by digits with a .3gp
        // ending.
        assertEquals(new File(Host.storage, "ringtonecreator"), recording.getParentFile());
        assertTrue(recording.getName().matches("\\d+\\.3gp"));
        if (small) {
            // 300 zero bytes are too small to save, while Sounds.threeGp with 5 s writes a
            // 6732-byte recording that passes.
            Files.write(recording.toPath(), new byte[300]);
        } else {
            Sounds.threeGp(recording, 5);
        }
        Host.click(record, R.id.recordButton);
        return Host.follow(record);
    }

    /** The preview has closed: its result goes back to the record screen. */
    private void back(Activity preview) {
        assertTrue(preview.isFinishing());
        // The preview's own intent and result code are handed to the record screen, which decides
        // from them whether to finish and whether to delete the recording.
        shadowOf(record).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), null);
        Host.idle();
    }

    private static EditText nameField(Dialog dialog) {
        return dialog.findViewById(R.id.filename);
    }

    /** Types the name into the save dialog and presses its Save button. */
    private static void name(Dialog dialog, String name) {
        // Replaces the whole text, so the default name does not have to be cleared first.
        nameField(dialog).setText(name);
        dialog.findViewById(R.id.save).performClick();
        Host.idle();
    }

    /** The timer threads that run, the recording's among them while it records. */
    private static Set<Thread> timers() {
        // java.util.Timer names its threads "Timer-" plus a number, so this picks up the
        // recording's timer while it runs.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-"))
                .collect(Collectors.toSet());
    }

    @Test
    public void recordingStopsByItselfAtTwentySeconds() throws Exception {
        openRecordScreen();
        // Snapshot of the timers before recording, so the end can check that no new timer thread
        // outlives the recording.
        Set<Thread> timers = timers();
        Host.click(record, R.id.recordButton);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        View pie = record.findViewById(R.id.img_microphone);
        // After 10 of the 20 s limit the microphone pie's progress is 50; waitFor gives the
        // recording's timer thread real time to post it.
        Host.waitFor(() -> (double) ReflectionHelpers.getField(pie, "progressValue") == 50);
        assertEquals(50, (double) ReflectionHelpers.getField(pie, "progressValue"), 0);
        // Halfway through, nothing has been started yet.
        assertEquals(null, shadowOf(record).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Another 10 s reach the limit, and the screen stops by itself and opens the preview.
        Host.waitFor(() -> shadowOf(record).peekNextStartedActivity() != null);
        assertEquals(R.drawable.btn_record, background(record, R.id.recordButton));
        assertTrue(Host.follow(record).getClass().getSimpleName().equals("RecordPreviewActivity"));
        Host.waitFor(() -> timers.containsAll(timers()));
        assertTrue(timers.containsAll(timers()));
    }

    /** The 20 s limit passes: a record screen that no longer records opens no preview. */
    private void noPreviewAtTheLimit() throws Exception {
        // Moves the looper 20 s on and sleeps 1.5 s of real time, so a timer left over from the
        // recording would have fired and started a preview by now.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        Thread.sleep(1500);
        Host.idle();
        assertEquals(null, shadowOf(record).peekNextStartedActivity());
    }

    @Test
    public void aRecordingThatCannotStartOrIsLeftOpensNoPreview() throws Exception {
        openRecordScreen();
        // With storage unmounted the record button cannot start a recording and the screen
        // finishes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Host.click(record, R.id.recordButton);
        assertTrue(record.isFinishing());
        noPreviewAtTheLimit();

        openRecordScreen();
        Host.click(record, R.id.recordButton);
        // The second round starts recording, then leaves with Back and is destroyed while the
        // recording runs.
        Host.click(record, R.id.backButton);
        Host.destroy(record);
        noPreviewAtTheLimit();
    }

    @Test
    public void previewPlaysTheRecordingAndSaveKeepsItUnderItsName() throws Exception {
        Activity preview = recordAndStop(false);
        // The preview's intent data is the recording's file path.
        File recording = new File(preview.getIntent().getDataString());
        Host.click(preview, R.id.PreviewImageButton);
        MediaPlayer player = ReflectionHelpers.getField(preview, "mMediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.btn_trim_stop, background(preview, R.id.PreviewImageButton));
        // Playing steps the speaker animation away from its first frame; waitFor lets it advance.
        Host.waitFor(() -> background(preview, R.id.animation) != R.drawable.anim_speaker_00);
        assertTrue(background(preview, R.id.animation) != R.drawable.anim_speaker_00);
        Host.click(preview, R.id.PreviewImageButton);
        assertEquals(R.drawable.btn_trim_play, background(preview, R.id.PreviewImageButton));
        // Stopping playback clears the animation view's timer as well as restoring the play
        // drawable.
        assertEquals(null, ReflectionHelpers.getField(preview.findViewById(R.id.animation), "timer"));

        Host.click(preview, R.id.SaveImageButton);
        Dialog dialog = Host.dialog(preview);
        assertEquals(preview.getString(R.string.name_your_ringtone), nameField(dialog).getText().toString());
        // The default name is selected from 0 to its end, so typing replaces it.
        assertEquals(0, nameField(dialog).getSelectionStart());
        assertEquals(nameField(dialog).length(), nameField(dialog).getSelectionEnd());
        name(dialog, "Hello");
        File saved = new File(Host.storage, "ringtonecreator/Hello.3gp");
        assertTrue(saved.exists());
        // Saving renames the recording, so the numbered file is gone and only Hello.3gp is left.
        assertFalse(recording.exists());
        Cursor row = main.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(saved.getPath()),
                new String[] { "title", "composer", "is_ringtone" }, "_data=?", new String[] { saved.getPath() }, null);
        assertTrue(row.moveToFirst());
        assertEquals("Hello", row.getString(0));
        // The media store row is marked as a ringtone, with this composer value, under the typed
        // title.
        assertEquals("Ringtone Creator_record", row.getString(1));
        assertEquals(1, row.getInt(2));
        back(preview);
        // A saved recording finishes the record screen and keeps the file.
        assertTrue(record.isFinishing());
        assertTrue(saved.exists());
    }

    @Test
    public void restartAndBackDeleteTheRecording() throws Exception {
        Activity preview = recordAndStop(false);
        File recording = new File(preview.getIntent().getDataString());
        Host.click(preview, R.id.PreviewImageButton);
        MediaPlayer player = ReflectionHelpers.getField(preview, "mMediaPlayer");
        Host.click(preview, R.id.RestartImageButton);
        // Restart deletes the recording at once.
        assertFalse(recording.exists());
        Host.destroy(preview);
        // Destroying the preview releases its player, which ends in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        back(preview);
        // After Restart the record screen stays open for a new recording.
        assertFalse(record.isFinishing());

        preview = recordOnce(false);
        File second = new File(preview.getIntent().getDataString());
        Host.click(preview, R.id.backButton);
        // Back alone keeps the file; the record screen deletes it once the preview's result
        // reaches it.
        assertTrue(second.exists());
        back(preview);
        assertFalse(second.exists());
        assertFalse(record.isFinishing());
    }

    @Test
    public void aNameThatExistsAsksToOverwriteAndCancelClosesTheNameDialog() throws Exception {
        Activity preview = recordAndStop(false);
        // One second of Sounds.threeGp: 50 frames, 40 of 32 bytes and 10 silence frames of 6, plus
        // 32 bytes of boxes, 1372 bytes in all.
        File existing = Sounds.threeGp(new File(Host.storage, "ringtonecreator/Hello.3gp"), 1);
        Host.click(preview, R.id.SaveImageButton);
        name(Host.dialog(preview), "Hello");
        assertTrue(Host.screen(preview).contains("File already exists. Overwrite it?"));
        // Declining the overwrite brings back the name dialog with its default name.
        Host.answer(preview, DialogInterface.BUTTON_NEGATIVE);
        Dialog again = Host.dialog(preview);
        assertEquals(preview.getString(R.string.name_your_ringtone), nameField(again).getText().toString());
        again.findViewById(R.id.cancel).performClick();
        Host.idle();
        assertEquals(null, Host.dialog(preview));
        // Cancel leaves the existing file untouched at its 1372 bytes and the preview open.
        assertEquals(1372, existing.length());
        assertFalse(preview.isFinishing());

        Host.click(preview, R.id.SaveImageButton);
        name(Host.dialog(preview), "Hello");
        Host.answer(preview, DialogInterface.BUTTON_POSITIVE);
        // Accepting overwrites it with the 5 s recording: 250 frames, 200 of 32 bytes and 50 of 6,
        // plus 32, 6732 bytes.
        assertEquals(6732, existing.length());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aTooSmallRecordingIsRefused() throws Exception {
        Activity preview = recordAndStop(true);
        Host.click(preview, R.id.SaveImageButton);
        name(Host.dialog(preview), "Tiny");
        // The 300-byte recording is refused with an error on the screen, and no file is written
        // under the name.
        assertTrue(Host.screen(preview).contains(preview.getString(R.string.too_small_error)));
        assertFalse(new File(Host.storage, "ringtonecreator/Tiny.3gp").exists());
    }

    @Test
    public void atTheFreeLimitSaveOpensTheUpgradeScreen() throws Exception {
        Activity preview = recordAndStop(false);
        // The first call makes the counter, each further one counts a save: three saves.
        for (int i = 0; i < 4; i++) {
            FreeLimiter.write();
        }
        Host.click(preview, R.id.SaveImageButton);
        // At the limit Save opens the upgrade screen instead of the name dialog and finishes the
        // preview.
        assertTrue(Host.follow(preview) instanceof SaveReachedLimitActivity);
        assertTrue(preview.isFinishing());
    }
}
