package by.fenteto.ringtonecreator.soundfile;

import java.io.File;
import java.io.IOException;

/**
 * MPEG audio layer III. Frames are walked by their headers, after an ID3v2 tag if there is one;
 * a frame's gain is the largest global gain of its granules that hold data, read from the frame's
 * side information.
 */
class CheapMP3 extends CheapSoundFile {

	private static final int[] BITRATES_MPEG1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160,
			192, 224, 256, 320, 0 };
	private static final int[] BITRATES_MPEG2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112,
			128, 144, 160, 0 };
	private static final int[] SAMPLE_RATES_MPEG1 = { 44100, 48000, 32000, 0 };
	private static final int VERSION_MPEG1 = 3;
	private static final int VERSION_RESERVED = 1;
	private static final int LAYER_3 = 1;

	private int mSampleRate;
	private int mSamplesPerFrame;

	@Override
	protected void read(byte[] data) throws IOException {
		int pos = 0;
		if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			int tagSize = ((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14)
					| ((data[8] & 0x7f) << 7) | (data[9] & 0x7f);
			// A footer, flagged in the header, adds another 10 bytes.
			pos = 10 + tagSize + ((data[5] & 0x10) != 0 ? 10 : 0);
		}
		while (pos + 4 <= data.length && keepGoing(pos, data.length)) {
			int b1 = data[pos + 1] & 0xff;
			int b2 = data[pos + 2] & 0xff;
			int version = (b1 >> 3) & 3;
			int bitrateIndex = b2 >> 4;
			int rateIndex = (b2 >> 2) & 3;
			if ((data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == VERSION_RESERVED
					|| ((b1 >> 1) & 3) != LAYER_3 || bitrateIndex == 0 || bitrateIndex == 15
					|| rateIndex == 3) {
				// Not a frame header: look for the next one.
				pos++;
				continue;
			}
			boolean mpeg1 = version == VERSION_MPEG1;
			// MPEG 2 halves the sample rate of MPEG 1, MPEG 2.5 quarters it.
			int sampleRate = SAMPLE_RATES_MPEG1[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
			int bitrate = (mpeg1 ? BITRATES_MPEG1 : BITRATES_MPEG2)[bitrateIndex] * 1000;
			int samplesPerFrame = mpeg1 ? 1152 : 576;
			int frameLen = samplesPerFrame / 8 * bitrate / sampleRate + ((b2 >> 1) & 1);
			if (pos + frameLen > data.length) {
				break;
			}
			boolean crc = (b1 & 1) == 0;
			boolean mono = ((data[pos + 3] & 0xff) >> 6) == 3;
			addFrame(pos, frameLen, gain(data, pos + 4 + (crc ? 2 : 0), mpeg1, mono));
			mSampleRate = sampleRate;
			mSamplesPerFrame = samplesPerFrame;
			pos += frameLen;
		}
		if (getNumFrames() == 0) {
			throw new IOException("No MP3 frames in " + mInputFile);
		}
	}

	/**
	 * Side information: MPEG 1 has two granules of 59 bits per channel after 9 + private + 4 per
	 * channel bits, MPEG 2 one granule of 63 bits per channel after 8 + private bits. In each, the
	 * global gain is 8 bits, 21 bits in, after part2_3_length (12 bits) and big_values (9 bits).
	 */
	private static int gain(byte[] data, int sideInfo, boolean mpeg1, boolean mono) {
		int channels = mono ? 1 : 2;
		int granules = mpeg1 ? 2 : 1;
		int bitsPerGranule = mpeg1 ? 59 : 63;
		int start = mpeg1 ? 9 + (mono ? 5 : 3) + 4 * channels : 8 + (mono ? 1 : 2);
		int gain = 0;
		for (int i = 0; i < granules * channels; i++) {
			int granule = start + i * bitsPerGranule;
			if (bits(data, sideInfo, granule, 12) > 0) {
				gain = Math.max(gain, bits(data, sideInfo, granule + 21, 8));
			}
		}
		return gain;
	}

	private static int bits(byte[] data, int offset, int bit, int count) {
		int value = 0;
		for (int i = bit; i < bit + count; i++) {
			int index = offset + i / 8;
			int b = index < data.length ? data[index] & 0xff : 0;
			value = (value << 1) | ((b >> (7 - i % 8)) & 1);
		}
		return value;
	}

	/**
	 * Whole frames, copied as they stand in the input.
	 */
	@Override
	public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
		writeHeaderAndFrames(outputFile, new byte[0], frameBytes(startFrame, numFrames));
	}

	@Override
	public int getSeekableFrameOffset(int frame) {
		if (frame < 0 || frame >= getNumFrames()) {
			return -1;
		}
		return getFrameOffset(frame);
	}

	@Override
	public int getSampleRate() {
		return mSampleRate;
	}

	@Override
	public int getSamplesPerFrame() {
		return mSamplesPerFrame;
	}
}
