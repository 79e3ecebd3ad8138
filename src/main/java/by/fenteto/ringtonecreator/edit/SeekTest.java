package by.fenteto.ringtonecreator.edit;

import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Finds out whether the device's player, given a byte range of an MP3, plays that range as a
 * stream of its own, so that its time 0 is where the range begins. It builds a short silent MP3,
 * opens the player on its second half and compares the player's duration with that half's. The
 * result is kept in the preferences, so the test runs once.
 */
class SeekTest {

	private static final String PREF_SEEK_TEST_RESULT = "seek_test_result";
	/** MPEG 1 layer III, 128 kbit/s, 44100 Hz, mono: 417 bytes and 1152 samples a frame. */
	private static final byte[] FRAME_HEADER = { (byte) 0xff, (byte) 0xfb, (byte) 0x90, (byte) 0xc0 };
	private static final int FRAME_BYTES = 417;
	private static final double FRAME_MS = 1152 * 1000.0 / 44100;
	private static final int TOTAL_FRAMES = 100;
	private static final int SKIPPED_FRAMES = 50;
	private static final double TOLERANCE_FRAMES = 5;

	static boolean canSeekAccurately(SharedPreferences prefs) {
		if (prefs.contains(PREF_SEEK_TEST_RESULT)) {
			return prefs.getBoolean(PREF_SEEK_TEST_RESULT, false);
		}
		boolean result = false;
		File file = null;
		try {
			file = File.createTempFile("seektest", ".mp3");
			writeSilentMp3(file);
			FileInputStream in = new FileInputStream(file);
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(in.getFD(), (long) SKIPPED_FRAMES * FRAME_BYTES,
						(long) (TOTAL_FRAMES - SKIPPED_FRAMES) * FRAME_BYTES);
				player.prepare();
				double expected = (TOTAL_FRAMES - SKIPPED_FRAMES) * FRAME_MS;
				result = Math.abs(player.getDuration() - expected) <= TOLERANCE_FRAMES * FRAME_MS;
			} finally {
				player.release();
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (file != null) {
				file.delete();
			}
		}
		System.out.println("Seek test result: " + result);
		prefs.edit().putBoolean(PREF_SEEK_TEST_RESULT, result).commit();
		return result;
	}

	private static void writeSilentMp3(File file) throws IOException {
		byte[] frame = new byte[FRAME_BYTES];
		System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
		FileOutputStream out = new FileOutputStream(file);
		try {
			for (int i = 0; i < TOTAL_FRAMES; i++) {
				out.write(frame);
			}
		} finally {
			out.close();
		}
	}
}
