package by.fenteto.ringtonecreator.soundfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * A sound file walked frame by frame, without decoding it: each frame keeps its byte offset,
 * its length and a gain, which is enough to draw a waveform and to cut out a range of frames.
 */
public abstract class CheapSoundFile {

	public interface ProgressListener {
		/**
		 * Returning false stops the load.
		 */
		boolean reportProgress(double fractionComplete);
	}

	private static final String[] SUPPORTED_EXTENSIONS = { "mp3", "wav", "3gp" };

	protected File mInputFile;
	private ProgressListener mProgressListener;
	private int mNumFrames = 0;
	private int[] mFrameOffsets = new int[256];
	private int[] mFrameLens = new int[256];
	private int[] mFrameGains = new int[256];

	/**
	 * Picks the reader by the file's extension and reads the file. Returns null for an extension
	 * that no reader takes; throws when the file cannot be read as its extension says.
	 */
	public static CheapSoundFile create(String path, ProgressListener progressListener)
			throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		String name = file.getName().toLowerCase();
		String extension = name.substring(name.lastIndexOf('.') + 1);
		CheapSoundFile soundFile;
		if (name.indexOf('.') < 0) {
			return null;
		} else if (extension.equals("mp3")) {
			soundFile = new CheapMP3();
		} else if (extension.equals("wav")) {
			soundFile = new CheapWAV();
		} else if (extension.equals("3gp")) {
			soundFile = new CheapAMR();
		} else {
			return null;
		}
		soundFile.mInputFile = file;
		soundFile.mProgressListener = progressListener;
		soundFile.read(readAll(file));
		return soundFile;
	}

	public static String[] getSupportedExtensions() {
		return SUPPORTED_EXTENSIONS.clone();
	}

	/**
	 * Walks the file's bytes, calling addFrame for each frame in order.
	 */
	protected abstract void read(byte[] data) throws IOException;

	/**
	 * Writes the frames from startFrame on as a file of the same format.
	 */
	public abstract void writeFile(File outputFile, int startFrame, int numFrames)
			throws IOException;

	public abstract int getSampleRate();

	public abstract int getSamplesPerFrame();

	public int getNumFrames() {
		return mNumFrames;
	}

	public int[] getFrameGains() {
		return Arrays.copyOf(mFrameGains, mNumFrames);
	}

	/**
	 * The byte offset at which a player can start the frame, or -1 where it cannot.
	 */
	public int getSeekableFrameOffset(int frame) {
		return -1;
	}

	protected int getFrameOffset(int frame) {
		return mFrameOffsets[frame];
	}

	protected void addFrame(int offset, int length, int gain) {
		if (mNumFrames == mFrameOffsets.length) {
			mFrameOffsets = Arrays.copyOf(mFrameOffsets, mNumFrames * 2);
			mFrameLens = Arrays.copyOf(mFrameLens, mNumFrames * 2);
			mFrameGains = Arrays.copyOf(mFrameGains, mNumFrames * 2);
		}
		mFrameOffsets[mNumFrames] = offset;
		mFrameLens[mNumFrames] = length;
		mFrameGains[mNumFrames] = gain;
		mNumFrames++;
	}

	/**
	 * Tells the listener how far the read is; false means stop.
	 */
	protected boolean keepGoing(int position, int length) {
		return mProgressListener == null
				|| mProgressListener.reportProgress((double) position / length);
	}

	/**
	 * Writes the header, then the frames.
	 */
	protected static void writeHeaderAndFrames(File outputFile, byte[] header, byte[] frames)
			throws IOException {
		FileOutputStream out = new FileOutputStream(outputFile);
		try {
			out.write(header);
			out.write(frames);
		} finally {
			out.close();
		}
	}

	/**
	 * The bytes of the frames of the range that exist, copied from the input file.
	 */
	protected byte[] frameBytes(int startFrame, int numFrames) throws IOException {
		int start = Math.max(0, Math.min(startFrame, mNumFrames));
		int end = Math.max(start, Math.min(startFrame + numFrames, mNumFrames));
		int total = 0;
		for (int i = start; i < end; i++) {
			total += mFrameLens[i];
		}
		byte[] bytes = new byte[total];
		RandomAccessFile in = new RandomAccessFile(mInputFile, "r");
		try {
			int pos = 0;
			for (int i = start; i < end; i++) {
				in.seek(mFrameOffsets[i]);
				in.readFully(bytes, pos, mFrameLens[i]);
				pos += mFrameLens[i];
			}
		} finally {
			in.close();
		}
		return bytes;
	}

	private static byte[] readAll(File file) throws IOException {
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			byte[] data = new byte[(int) in.length()];
			in.readFully(data);
			return data;
		} finally {
			in.close();
		}
	}
}
