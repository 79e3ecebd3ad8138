package by.fenteto.ringtonecreator.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import by.fenteto.ringtonecreator.Consts;
import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.soundfile.CheapSoundFile;

/**
 * Draws the gains of a sound file's frames, one column a pixel, from the scroll offset on. Pixel
 * positions count from the start of the file; the width holds a quarter more than the longest
 * ringtone (20 s free, 30 s paid), so the first range fits with room to move it.
 */
class WaveformView extends View {

	interface WaveformListener {
		void waveformTouchStart();

		/**
		 * dx is the drag's distance from where it began, initialOffset the offset at that time.
		 */
		void waveformTouchMove(float dx, int initialOffset);

		void waveformTouchEnd();

		void waveformDraw();
	}

	private static final double VISIBLE_SECONDS = (Consts.VERSION_FREE ? 20 : 30) * 1.25;

	private WaveformListener mListener;
	private CheapSoundFile mSoundFile;
	/** Each frame's gain as a share of the loudest, 0 to 1. */
	private float[] mHeights = new float[0];
	private int mOffset = 0;
	private int mPlayback = -1;
	private MarkerImageView mStartMarker;
	private MarkerImageView mEndMarker;
	private float mTouchStartX;
	private int mTouchInitialOffset;
	private final Paint mSelectedPaint = new Paint();
	private final Paint mUnselectedPaint = new Paint();
	private final Paint mUnselectedBackgroundPaint = new Paint();
	private final Paint mPlaybackPaint = new Paint();

	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSelectedPaint.setColor(getResources().getColor(R.drawable.waveform_selected));
		mUnselectedPaint.setColor(getResources().getColor(R.drawable.waveform_unselected));
		mUnselectedBackgroundPaint.setColor(getResources().getColor(
				R.drawable.waveform_unselected_bkgnd_overlay));
		mPlaybackPaint.setColor(getResources().getColor(R.drawable.playback_indicator));
	}

	void setListener(WaveformListener listener) {
		mListener = listener;
	}

	void setSoundFile(CheapSoundFile soundFile) {
		mSoundFile = soundFile;
	}

	void setMarkers(MarkerImageView startMarker, MarkerImageView endMarker) {
		mStartMarker = startMarker;
		mEndMarker = endMarker;
	}

	/**
	 * Scales the gains to the loudest frame, and the lines to the screen's density.
	 */
	void recomputeHeights(float density) {
		int[] gains = mSoundFile.getFrameGains();
		int max = 1;
		for (int gain : gains) {
			max = Math.max(max, gain);
		}
		mHeights = new float[gains.length];
		for (int i = 0; i < gains.length; i++) {
			mHeights[i] = (float) gains[i] / max;
		}
		for (Paint paint : new Paint[] { mSelectedPaint, mUnselectedPaint, mPlaybackPaint }) {
			paint.setStrokeWidth(density);
		}
		invalidate();
	}

	void setOffset(int offset) {
		mOffset = offset;
		invalidate();
	}

	int getOffset() {
		return mOffset;
	}

	/**
	 * The playback position in pixels, or -1 for none.
	 */
	void setPlayback(int pos) {
		mPlayback = pos;
	}

	int getPlayback() {
		return mPlayback;
	}

	/**
	 * The pixel position of the end of the file.
	 */
	int maxPos() {
		if (mSoundFile == null) {
			return 0;
		}
		return secondsToPixels(framesToSeconds(mSoundFile.getNumFrames()));
	}

	private double pixelsPerSecond() {
		return Math.max(getMeasuredWidth(), 1) / VISIBLE_SECONDS;
	}

	private double framesToSeconds(int frames) {
		return (double) frames * mSoundFile.getSamplesPerFrame() / mSoundFile.getSampleRate();
	}

	int secondsToPixels(double seconds) {
		return (int) Math.round(seconds * pixelsPerSecond());
	}

	double pixelsToSeconds(int pixels) {
		return pixels / pixelsPerSecond();
	}

	int millisecsToPixels(int msecs) {
		return secondsToPixels(msecs / 1000.0);
	}

	int pixelsToMillisecs(int pixels) {
		return (int) Math.round(pixelsToSeconds(pixels) * 1000);
	}

	int secondsToFrames(double seconds) {
		return (int) Math.round(seconds * mSoundFile.getSampleRate()
				/ mSoundFile.getSamplesPerFrame());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchStartX = event.getX();
			mTouchInitialOffset = mOffset;
			mListener.waveformTouchStart();
			break;
		case MotionEvent.ACTION_MOVE:
			mListener.waveformTouchMove(event.getX() - mTouchStartX, mTouchInitialOffset);
			break;
		case MotionEvent.ACTION_UP:
			mListener.waveformTouchEnd();
			break;
		}
		return true;
	}

	/**
	 * The columns between the markers (whose x shares this view's left edge) are drawn in the
	 * selected colour, the rest in the unselected colour over a darker background.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getMeasuredHeight();
		int center = height / 2;
		int selectionStart = mStartMarker == null ? 0 : mStartMarker.getMarkerX() - getLeft();
		int selectionEnd = mEndMarker == null ? 0 : mEndMarker.getMarkerX() - getLeft();
		int width = Math.min(getMeasuredWidth(), maxPos() - mOffset);
		for (int x = 0; x < width; x++) {
			boolean selected = x >= selectionStart && x < selectionEnd;
			if (!selected) {
				canvas.drawLine(x, 0, x, height, mUnselectedBackgroundPaint);
			}
			int frame = Math.min(secondsToFrames(pixelsToSeconds(mOffset + x)), mHeights.length - 1);
			float half = frame < 0 ? 0 : mHeights[frame] * center;
			canvas.drawLine(x, center - half, x, center + half,
					selected ? mSelectedPaint : mUnselectedPaint);
		}
		if (mPlayback >= mOffset && mPlayback < mOffset + getMeasuredWidth()) {
			canvas.drawLine(mPlayback - mOffset, 0, mPlayback - mOffset, height, mPlaybackPaint);
		}
		if (mListener != null) {
			mListener.waveformDraw();
		}
	}
}
