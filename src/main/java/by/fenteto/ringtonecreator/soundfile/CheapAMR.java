package by.fenteto.ringtonecreator.soundfile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 3GP recordings (an MPEG-4 container holding AMR-NB, as MediaRecorder writes them) and bare AMR
 * files (frames after the "#!AMR" line). Frames are the AMR frames, walked by each frame's header
 * byte. The speech is not decoded: a frame's gain comes from its kind alone, full for speech and
 * none for silence (SID) and no-data frames.
 */
class CheapAMR extends CheapSoundFile {

	private static final byte[] MAGIC = { '#', '!', 'A', 'M', 'R', '\n' };
	/**
	 * Bytes after the header byte, by frame type: speech modes 0 to 7, then SID (8); types 9 to
	 * 14 are not AMR-NB, and 15 is no data.
	 */
	private static final int[] FRAME_DATA_BYTES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, -1, -1,
			-1, -1, -1, -1, 0 };
	private static final int SPEECH_GAIN = 64;
	private static final int LAST_SPEECH_TYPE = 7;

	@Override
	protected void read(byte[] data) throws IOException {
		if (startsWith(data, MAGIC)) {
			readFrames(data, MAGIC.length, data.length);
			return;
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		if (data.length < 8 || !new String(data, 4, 4, "US-ASCII").equals("ftyp")) {
			throw new IOException("Not a 3GP or AMR file: " + mInputFile);
		}
		// Top-level boxes: a 32-bit size (1: a 64-bit size follows the type, 0: to the end), then
		// a 4-letter type.
		int pos = 0;
		while (pos + 8 <= data.length) {
			long size = buffer.getInt(pos) & 0xffffffffL;
			int header = 8;
			if (size == 1 && pos + 16 <= data.length) {
				size = buffer.getLong(pos + 8);
				header = 16;
			} else if (size == 0) {
				size = data.length - pos;
			}
			if (size < header) {
				break;
			}
			if (new String(data, pos + 4, 4, "US-ASCII").equals("mdat")) {
				readFrames(data, pos + header, (int) Math.min(pos + size, data.length));
				return;
			}
			pos += size;
		}
		throw new IOException("No media data in " + mInputFile);
	}

	private void readFrames(byte[] data, int start, int end) throws IOException {
		int pos = start;
		while (pos < end && keepGoing(pos - start, end - start)) {
			int type = (data[pos] >> 3) & 0x0f;
			if (FRAME_DATA_BYTES[type] < 0) {
				throw new IOException("Not an AMR-NB frame at " + pos + " in " + mInputFile);
			}
			int len = 1 + FRAME_DATA_BYTES[type];
			if (pos + len > end) {
				break;
			}
			addFrame(pos, len, type <= LAST_SPEECH_TYPE ? SPEECH_GAIN : 0);
			pos += len;
		}
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		if (data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The "#!AMR" line, then the frames of the range.
	 */
	@Override
	public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
		writeHeaderAndFrames(outputFile, MAGIC, frameBytes(startFrame, numFrames));
	}

	@Override
	public int getSampleRate() {
		return 8000;
	}

	@Override
	public int getSamplesPerFrame() {
		return 160;
	}
}
