package by.fenteto.ringtonecreator.soundfile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 16-bit PCM WAV. Frames are runs of a fixed number of samples; a frame's gain is the mean
 * loudness of its samples. A bare byte range of a WAV does not play, so no frame is seekable.
 */
class CheapWAV extends CheapSoundFile {

	private static final int SAMPLES_PER_FRAME = 1024;
	private static final int HEADER_SIZE = 44;
	private static final int FORMAT_PCM = 1;

	private int mSampleRate;
	private int mChannels;

	@Override
	protected void read(byte[] data) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		if (data.length < 12 || !new String(data, 0, 4, "US-ASCII").equals("RIFF")
				|| !new String(data, 8, 4, "US-ASCII").equals("WAVE")) {
			throw new IOException("Not a WAV file: " + mInputFile);
		}
		int bitsPerSample = 0;
		int pos = 12;
		while (pos + 8 <= data.length) {
			String id = new String(data, pos, 4, "US-ASCII");
			int size = buffer.getInt(pos + 4);
			int body = pos + 8;
			if (id.equals("fmt ")) {
				if (buffer.getShort(body) != FORMAT_PCM) {
					throw new IOException("Not PCM: " + mInputFile);
				}
				mChannels = buffer.getShort(body + 2);
				mSampleRate = buffer.getInt(body + 4);
				bitsPerSample = buffer.getShort(body + 14);
			} else if (id.equals("data")) {
				if (bitsPerSample != 16 || mChannels < 1) {
					throw new IOException("Only 16-bit PCM is read: " + mInputFile);
				}
				readFrames(buffer, body, Math.min(body + size, data.length));
				return;
			}
			// Chunks are padded to an even length.
			pos = body + size + (size & 1);
		}
		throw new IOException("No data chunk in " + mInputFile);
	}

	private void readFrames(ByteBuffer buffer, int start, int end) {
		int frameBytes = SAMPLES_PER_FRAME * mChannels * 2;
		for (int pos = start; pos + 1 < end && keepGoing(pos - start, end - start); pos += frameBytes) {
			int len = Math.min(frameBytes, end - pos) & ~1;
			long sum = 0;
			for (int i = pos; i < pos + len; i += 2) {
				sum += Math.abs(buffer.getShort(i));
			}
			// Mean absolute sample, scaled from 0..32768 to 0..256.
			addFrame(pos, len, (int) (sum / (len / 2) / 128));
		}
	}

	/**
	 * A 44-byte header for the range, then its samples.
	 */
	@Override
	public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
		byte[] samples = frameBytes(startFrame, numFrames);
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes("US-ASCII")).putInt(HEADER_SIZE - 8 + samples.length);
		header.put("WAVEfmt ".getBytes("US-ASCII")).putInt(16);
		header.putShort((short) FORMAT_PCM).putShort((short) mChannels).putInt(mSampleRate);
		header.putInt(mSampleRate * mChannels * 2).putShort((short) (mChannels * 2)).putShort((short) 16);
		header.put("data".getBytes("US-ASCII")).putInt(samples.length);
		writeHeaderAndFrames(outputFile, header.array(), samples);
	}

	@Override
	public int getSampleRate() {
		return mSampleRate;
	}

	@Override
	public int getSamplesPerFrame() {
		return SAMPLES_PER_FRAME;
	}
}
