/*
 * Loads an audio file, draws its waveform with start, end and preview markers, previews the
 * selected range through a MediaPlayer, and writes that range to a new file. onCreate takes the
 * path from the intent data, builds the views, then starts two worker threads: one runs the seek
 * test and prepares the player, the other parses the file behind a progress dialog. Each thread
 * posts its result or error back to the main thread through mHandler. Marker drags pass through
 * preSetMarkerX for clamping and postSetMarkerX for refreshing. With Consts.VERSION_FREE the
 * selection is a fixed 20-second window; otherwise it can be up to 30 seconds.
 */
package by.fenteto.ringtonecreator.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.fenteto.ringtonecreator.BaseChildActivity;
import by.fenteto.ringtonecreator.Consts;
import by.fenteto.ringtonecreator.FreeLimiter;
import by.fenteto.ringtonecreator.PathWorker;
import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.SongMetadataReader;
import by.fenteto.ringtonecreator.activities.SaveReachedLimitActivity;
import by.fenteto.ringtonecreator.soundfile.CheapSoundFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Acts as the listener for both the waveform view and the marker views, so every drag and draw
 * callback lands here and shares the marker, offset and playback state below.
 */
public class RingtoneEditActivity extends BaseChildActivity implements
		WaveformView.WaveformListener, MarkerImageView.MarkerListener {
	/**
	 * onActivityResult finishes on any result for the contact request; for the record request it
	 * stays open only when the result is OK and carries data.
	 */
	private static final int REQUEST_CODE_RECORD = 1;
	private static final int REQUEST_CODE_CHOOSE_CONTACT = 2;
	private WaveformView mWaveformView;
	private MarkerImageView mStartMarker;
	private MarkerImageView mEndMarker;
	private MarkerImageView mPreviewMarker;
	private LinearLayout mStartMarkerLinearLayout;
	private LinearLayout mEndMarkerLinearLayout;
	private LinearLayout mPreviewMarkerLinearLayout;

	/**
	 * Touches on the larger layout around each marker are handed to that marker, so its own drag
	 * handling runs for a touch anywhere in the layout; other views are not handled.
	 */
	private View.OnTouchListener mMarkerLinearLayoutListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v == mStartMarkerLinearLayout) {
				return mStartMarker.dispatchTouchEvent(event);
			} else if (v == mEndMarkerLinearLayout) {
				return mEndMarker.dispatchTouchEvent(event);
			} else if (v == mPreviewMarkerLinearLayout) {
				return mPreviewMarker.dispatchTouchEvent(event);
			}
			return false;
		}

	};

	private CheapSoundFile mSoundFile;
	private File mFile;
	private String mFilename;
	private ImageButton mBackButton;
	private ImageButton mPlayButton;

	private ImageButton microAdjustPlusButton;
	private ImageButton microAdjustMinusButton;

	private ImageButton mSaveButton;
	/**
	 * Written by the player thread from SeekTest; when true and both byte offsets are known,
	 * handlePlay loads only the selected byte range of the file.
	 */
	private boolean mCanSeekAccurately;
	private SongMetadataReader mSongMetadataReader;
	private TextView titleOfSongTextView;
	private TextView artistAndAlbumOfSongTextView;
	private TimeTextView mStartTimeTextView;
	private TimeTextView mEndTimeTextView;
	private TimeTextView mDeltaTimeTextView;
	private TimeTextView mPositionTimeTextView;
	/**
	 * True from enablePreviewMode until disablePreviewMode; while true, waveform drags are ignored
	 * and updateDisplay tracks the player.
	 */
	private boolean mIsPlaying = false;
	/**
	 * Assigned only after prepare succeeds on the player thread, so it stays null until then and
	 * handlePlay returns early.
	 */
	private MediaPlayer mPlayer = null;

	/**
	 * Moves the end marker by MICROADJUST_SEC converted to pixels: plus for the plus button or its
	 * frame, minus for the minus pair. The plus step is also the default. Example: if
	 * secondsToPixels(1.0) is 40 and the marker is at 300, plus gives 340.
	 */
	private View.OnClickListener microadjustListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			double futurePosition = MICROADJUST_SEC;
			if (v == microAdjustPlusButton
					|| v == microadjustPlusFrameLayout) {
				futurePosition = MICROADJUST_SEC;
			} else if (v == microAdjustMinusButton
					|| v == microadjustMinusFrameLayout) {
				futurePosition = -MICROADJUST_SEC;
			}

			mEndMarker.setMarkerX(mEndMarker.getMarkerX()
					+ mWaveformView.secondsToPixels(futurePosition));
		}
	};

	private FrameLayout microadjustPlusFrameLayout;

	private FrameLayout microadjustMinusFrameLayout;

	private static final double MICROADJUST_SEC = 1.0;

	/**
	 * Longest selection in seconds. It also fixes the free window length and the initial end
	 * position, so the first selection covers the first 20 or 30 seconds.
	 */
	private static final double MAX_LENGTH_OF_RINGTONE_SEC = Consts.VERSION_FREE ? 20
			: 30;

	private static final double INITIAL_START_POSITION = 0;

	private static final double INITIAL_END_POSITION = MAX_LENGTH_OF_RINGTONE_SEC;
	private float mDensity;
	private Handler mHandler;
	/**
	 * Milliseconds to add to the player's own position to get the position in the whole file. It
	 * is nonzero only when the player holds a subset starting at mPlayStartMsec. Example: a subset
	 * starting at 12000 ms with the player at 1500 gives 13500.
	 */
	private int mPlayStartOffset;
	private int mPlayEndMsec;
	private int mPlayStartMsec;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mPlayer = null;

		mHandler = new Handler();

		mSoundFile = null;

		// The data URI's string form is used both as a filesystem path and as the key for the
		// metadata reader.
		mFilename = getIntent().getData().toString();

		// The views must exist before loadFromFile, because initializeMetadata writes into the
		// title text views.
		loadGui();

		loadFromFile();

	}

	@Override
	protected void onDestroy() {
		Log.i(RingtoneEditActivity.class.toString(), "onDestroy()");
		// Stops playback before releasing. Clearing the field afterwards makes later null checks
		// skip the released player.
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent dataIntent) {
		if (requestCode == REQUEST_CODE_CHOOSE_CONTACT) {
			finish();
		} else if (requestCode == REQUEST_CODE_RECORD) {
			if (resultCode == RESULT_OK) {
				if (dataIntent == null) {
					finish();
				}
			} else {
				finish();
			}
		}
	}

	/**
	 * The space key toggles preview and is consumed; every other key goes to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean retVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SPACE:
			onPlay();
			break;
		default:
			retVal = super.onKeyDown(keyCode, msg);
			break;
		}
		return retVal;
	}

	/**
	 * Clamps a scroll offset into 0..maxPos(). Example with maxPos 1000: -20 becomes 0, and 1200
	 * becomes 1000.
	 */
	private int trap(int pos) {
		if (pos < 0)
			return 0;
		if (pos > mWaveformView.maxPos())
			return mWaveformView.maxPos();
		return pos;
	}

	private void loadGui() {
		setContentView(R.layout.edit);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen density, passed to recomputeHeights when the waveform gets its sound file.
		mDensity = metrics.density;

		titleOfSongTextView = (TextView) findViewById(R.id.txt_titleofsong);
		artistAndAlbumOfSongTextView = (TextView) findViewById(R.id.txt_artistofsong);

		microAdjustPlusButton = (ImageButton) findViewById(R.id.btn_microadjustplus);
		microAdjustPlusButton.setOnClickListener(microadjustListener);

		microadjustPlusFrameLayout = (FrameLayout) findViewById(R.id.microadjustPlusFrameLayout);
		microadjustPlusFrameLayout.setOnClickListener(microadjustListener);

		microAdjustMinusButton = (ImageButton) findViewById(R.id.btn_microadjustminus);
		microAdjustMinusButton.setOnClickListener(microadjustListener);

		microadjustMinusFrameLayout = (FrameLayout) findViewById(R.id.microadjustMinusFrameLayout);
		microadjustMinusFrameLayout.setOnClickListener(microadjustListener);

		// The free version hides the one-second adjust buttons and their larger touch frames.
		if (Consts.VERSION_FREE) {
			microAdjustPlusButton.setVisibility(View.INVISIBLE);
			microadjustPlusFrameLayout.setVisibility(View.INVISIBLE);
			microAdjustMinusButton.setVisibility(View.INVISIBLE);
			microadjustMinusFrameLayout.setVisibility(View.INVISIBLE);
		}

		mStartTimeTextView = (TimeTextView) findViewById(R.id.txt_starttime);
		mEndTimeTextView = (TimeTextView) findViewById(R.id.txt_endtime);
		mDeltaTimeTextView = (TimeTextView) findViewById(R.id.txt_deltatime);

		mPositionTimeTextView = (TimeTextView) findViewById(R.id.txt_positiontime);

		mBackButton = (ImageButton) findViewById(R.id.backButton);
		mPlayButton = (ImageButton) findViewById(R.id.playButton);
		mPlayButton.setOnClickListener(mPlayListener);

		mSaveButton = (ImageButton) findViewById(R.id.saveButton);
		mSaveButton.setOnClickListener(mSaveListener);

		initBackButton();

		mWaveformView = (WaveformView) findViewById(R.id.waveform);
		mWaveformView.setListener(this);

		if (mSoundFile != null) {
			mWaveformView.setSoundFile(mSoundFile);
			mWaveformView.recomputeHeights(mDensity);
		}

		// Markers are looked up after the waveform view because setMarkers hands them to it.
		loadMarkers();
		updateDisplay();
	}

	private void loadMarkers() {
		mStartMarker = (MarkerImageView) findViewById(R.id.startmarker);
		mStartMarker.setAlpha(255);
		mStartMarker.setFocusable(true);
		mStartMarker.setFocusableInTouchMode(true);
		mStartMarker.setListener(this);

		mStartMarkerLinearLayout = (LinearLayout) findViewById(R.id.startMarkerLinearLayout);
		mStartMarkerLinearLayout.setOnTouchListener(mMarkerLinearLayoutListener);

		mEndMarker = (MarkerImageView) findViewById(R.id.endmarker);
		mEndMarker.setAlpha(255);
		mEndMarker.setFocusable(true);
		mEndMarker.setFocusableInTouchMode(true);
		mEndMarker.setListener(this);

		mEndMarkerLinearLayout = (LinearLayout) findViewById(R.id.endMarkerLinearLayout);
		mEndMarkerLinearLayout.setOnTouchListener(mMarkerLinearLayoutListener);

		mPreviewMarker = (MarkerImageView) findViewById(R.id.marker_preview);
		mPreviewMarker.setAlpha(255);
		mPreviewMarker.setFocusable(true);
		mPreviewMarker.setFocusableInTouchMode(true);
		mPreviewMarker.setListener(this);

		mPreviewMarkerLinearLayout = (LinearLayout) findViewById(R.id.previewMarkerLinearLayout);
		mPreviewMarkerLinearLayout.setOnTouchListener(mMarkerLinearLayoutListener);

		mWaveformView.setMarkers(mStartMarker, mEndMarker);

	}

	/**
	 * Metadata is read synchronously. The player thread and the parsing thread then run
	 * concurrently, and either can finish first.
	 */
	private void loadFromFile() {
		mFile = new File(mFilename);

		initializeMetadata();

		createMediaPlayer();

		loadSoundFile();
	}

	private void createMediaPlayer() {
		// Reset before the thread starts, so until the seek test finishes, playback loads the
		// whole file and uses seekTo.
		mCanSeekAccurately = false;
		new Thread() {

			public void run() {
				// The seek test gets the activity's private preferences and runs off the main
				// thread before the player is built.
				mCanSeekAccurately = SeekTest
						.canSeekAccurately(getPreferences(Context.MODE_PRIVATE));

				System.out.println("Seek test done, creating media player.");
				try {
					MediaPlayer player = new MediaPlayer();
					player.setDataSource(mFile.getAbsolutePath());
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.prepare();
					// Published only after prepare succeeds, so other code never sees a
					// half-prepared player.
					mPlayer = player;
				} catch (final IOException e) {
					// The fatal-error alert is built on the main thread through mHandler, because
					// dialogs cannot be shown from this worker.
					Runnable runnable = new Runnable() {
						public void run() {
							HandlingErrors
									.handleFatalError(
											RingtoneEditActivity.this,
											getResources().getText(
													R.string.read_error), e);
						}
					};
					mHandler.post(runnable);
				}
			}
		}.start();

	}

	/**
	 * Parses the file on a worker thread while the progress dialog's listener receives progress
	 * and returns the cancel flag to the parser. Success or failure is posted back to the main
	 * thread.
	 */
	private void loadSoundFile() {
		final DeterminateProgressDialog determinateProgressDialog = new DeterminateProgressDialog(
				this);
		determinateProgressDialog.show();

		Thread loadSoundFileThread = new Thread() {
			public void run() {

				try {
					mSoundFile = CheapSoundFile.create(mFile.getAbsolutePath(),
							determinateProgressDialog.getListener());

					// A null result is reported as an unsupported or missing file extension rather
					// than as a read error.
					if (mSoundFile == null) {
						determinateProgressDialog.dismiss();
						String name = mFile.getName().toLowerCase();
						// Takes the part after the last dot of the lowercased name. Example:
						// "Song.XYZ" splits into ["song","xyz"], so "xyz" is appended to the
						// message. A name without a dot gives one part and the no-extension
						// message.
						String[] components = name.split("\\.");
						String err;
						if (components.length < 2) {
							err = getResources().getString(
									R.string.no_extension_error);
						} else {
							err = getResources().getString(
									R.string.bad_extension_error)
									+ " " + components[components.length - 1];
						}
						final String finalErr = err;
						Runnable runnable = new Runnable() {
							public void run() {
								HandlingErrors.handleFatalError(
										RingtoneEditActivity.this, finalErr,
										new Exception());
							}
						};
						mHandler.post(runnable);
						// Returns early, so neither finishOpeningSoundFile nor finish runs after
						// an error.
						return;
					}

				} catch (final Exception e) {
					determinateProgressDialog.dismiss();
					e.printStackTrace();

					Runnable runnable = new Runnable() {
						public void run() {
							HandlingErrors
									.handleFatalError(
											RingtoneEditActivity.this,
											getResources().getText(
													R.string.read_error), e);
						}
					};
					mHandler.post(runnable);
					return;
				}

				determinateProgressDialog.dismiss();
				// False when the user cancelled the loading dialog; the activity then closes
				// instead of showing the waveform.
				if (determinateProgressDialog.mLoadingKeepGoing) {
					Runnable runnable = new Runnable() {
						public void run() {
							finishOpeningSoundFile();
						}
					};
					// The waveform and markers are views, so setup is posted to the main thread.
					mHandler.post(runnable);
				} else {
					finish();
				}
			}
		};
		loadSoundFileThread.start();
	}

	private void initializeMetadata() {
		mSongMetadataReader = new SongMetadataReader(this, mFilename);

		titleOfSongTextView.setText(mSongMetadataReader.mTitle);

		final String artist = mSongMetadataReader.mArtist;

		// Artist and album are always joined with " - ", while the window title gets the artist
		// only when it is non-empty. Example: title "Song", artist "Band" gives the title "Song -
		// Band".
		artistAndAlbumOfSongTextView.setText(artist + " - "
				+ mSongMetadataReader.mAlbum);

		String titleLabel = mSongMetadataReader.mTitle;
		if (artist != null && artist.length() > 0) {
			titleLabel += " - " + artist;
		}
		setTitle(titleLabel);
	}

	/**
	 * Runs on the main thread once parsing succeeds. It scrolls to the start, then places the
	 * markers at 0 seconds and at the maximum length.
	 */
	private void finishOpeningSoundFile() {
		mWaveformView.setSoundFile(mSoundFile);

		mWaveformView.recomputeHeights(mDensity);

		mWaveformView.setOffset(0);

		resetPositions();

		updateDisplay();
	}

	/**
	 * While previewing, converts the player position plus mPlayStartOffset into a waveform pixel
	 * for the cursor, and ends preview once the end marker's time is reached. waveformDraw calls
	 * this on each redraw during playback, so the view's redraws drive both the cursor and the
	 * stop check.
	 */
	synchronized private void updateDisplay() {
		if (mIsPlaying) {
			int now = mPlayer.getCurrentPosition() + mPlayStartOffset;
			int frames = mWaveformView.millisecsToPixels(now);
			mWaveformView.setPlayback(frames);
			if (now >= mPlayEndMsec) {
				handlePause();
			}
		}
		mWaveformView.invalidate();
	}

	/**
	 * While previewing, the play button shows the stop image, since pressing it then pauses.
	 */
	private void disablePlayButton() {
		mPlayButton.setImageResource(R.drawable.btn_trim_stop);
		mPlayButton.setContentDescription(getResources().getText(R.string.stop));
	}

	private void enablePlayButton() {
		mPlayButton.setImageResource(R.drawable.btn_trim_play);
		mPlayButton.setContentDescription(getResources().getText(R.string.play));
	}

	/**
	 * Hides the save, back and adjust controls and the start and end markers during preview, so
	 * the range cannot be edited mid-playback. The preview marker and position text are shown
	 * instead.
	 */
	private void enablePreviewMode() {
		mIsPlaying = true;
		mSaveButton.setVisibility(View.INVISIBLE);
		mEndMarker.setVisibility(View.INVISIBLE);
		mStartMarker.setVisibility(View.INVISIBLE);
		microAdjustMinusButton.setVisibility(View.INVISIBLE);
		microAdjustPlusButton.setVisibility(View.INVISIBLE);
		mBackButton.setVisibility(View.GONE);
		mPreviewMarker.setVisibility(View.VISIBLE);
		mPositionTimeTextView.setVisibility(View.VISIBLE);

		disablePlayButton();
	}

	private void disablePreviewMode() {
		mIsPlaying = false;
		mSaveButton.setVisibility(View.VISIBLE);
		mEndMarker.setVisibility(View.VISIBLE);
		mStartMarker.setVisibility(View.VISIBLE);
		microAdjustMinusButton.setVisibility(View.VISIBLE);
		microAdjustPlusButton.setVisibility(View.VISIBLE);
		mBackButton.setVisibility(View.VISIBLE);
		mPreviewMarker.setVisibility(View.INVISIBLE);
		mPositionTimeTextView.setVisibility(View.INVISIBLE);

		enablePlayButton();
	}

	/**
	 * Marker x values are in the parent's coordinates, so the waveform's left edge is added.
	 * Example: getLeft 16 and secondsToPixels(20) equal to 400 put the end marker at 416.
	 */
	private void resetPositions() {
		mStartMarker.setMarkerX(mWaveformView.secondsToPixels(INITIAL_START_POSITION)
				+ mWaveformView.getLeft());
		mEndMarker.setMarkerX(mWaveformView.secondsToPixels(INITIAL_END_POSITION)
				+ mWaveformView.getLeft());
	}

	/**
	 * Toggles preview. A new preview starts at the start marker, converted to a position relative
	 * to the waveform's left edge.
	 */
	synchronized private void onPlay() {
		if (mIsPlaying) {
			handlePause();
		} else {
			int startPositionPx = mStartMarker.getMarkerX()
					- mWaveformView.getLeft();

			handlePlay(startPositionPx);
		}
	}

	/**
	 * Pauses only a player that is playing, clears the playback cursor, and restores the editing
	 * controls.
	 */
	synchronized private void handlePause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		mWaveformView.setPlayback(-1);
		disablePreviewMode();
	}

	/**
	 * startPositionPx is relative to the waveform's left edge. Adding the scroll offset gives an
	 * absolute waveform pixel, which is then turned into milliseconds; the end time comes from the
	 * end marker the same way. Any exception shows an alert whose OK button finishes the activity.
	 */
	private void handlePlay(int startPositionPx) {
		if (mPlayer == null)
			return;

		mPreviewMarker.setMarkerX(startPositionPx);
		try {
			mPlayStartMsec = mWaveformView.pixelsToMillisecs(startPositionPx
					+ mWaveformView.getOffset());
			mPlayEndMsec = mWaveformView.pixelsToMillisecs(mEndMarker
					.getMarkerX() - mWaveformView.getLeft()
					+ mWaveformView.getOffset());
			mPlayStartOffset = 0;

			// Milliseconds go to seconds, then frames, then byte offsets in the file. A negative
			// offset means none is available, and the whole-file path is used instead.
			int startFrame = mWaveformView.secondsToFrames(mPlayStartMsec * 0.001);
			int startByte = mSoundFile.getSeekableFrameOffset(startFrame);
			int endFrame = mWaveformView.secondsToFrames(mPlayEndMsec * 0.001);
			int endByte = mSoundFile.getSeekableFrameOffset(endFrame);

			// Loads only the selected bytes, so the player's position 0 is the start marker and
			// mPlayStartOffset becomes mPlayStartMsec. If that fails, the whole file is loaded
			// with offset 0.
			if (mCanSeekAccurately && startByte >= 0 && endByte >= 0) {
				mPlayer.reset();
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				try {
					FileInputStream subsetInputStream = new FileInputStream(
							mFile.getAbsolutePath());
					mPlayer.setDataSource(subsetInputStream.getFD(), startByte,
							endByte - startByte);
					mPlayer.prepare();
					subsetInputStream.close();

					mPlayStartOffset = mPlayStartMsec;
				} catch (Exception e) {
					System.out
							.println("Exception trying to play file subset");
					e.printStackTrace();
					mPlayer.setDataSource(mFile.getAbsolutePath());
					mPlayer.prepare();
					mPlayStartOffset = 0;
				}
				System.out.println("mPlayStartOffset == " + mPlayStartOffset);
			}

			// Reaching the end of the loaded data also ends preview mode.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public synchronized void onCompletion(MediaPlayer mp) {
					handlePause();
				}
			});

			enablePreviewMode();

			// Only a whole-file player needs a seek. Example: start 5000 ms; whole file seeks to
			// 5000, while a subset starts at 0 with offset 5000.
			if (mPlayStartOffset == 0) {
				mPlayer.seekTo(mPlayStartMsec);
			}
			mPlayer.start();
			updateDisplay();
		} catch (Exception e) {
			HandlingErrors.showFinalAlert(this, e, R.string.play_error);
		}
	}

	/**
	 * Pauses preview first, so the markers read by saveRingtone are not moving. In the free
	 * version, once FreeLimiter refuses, the limit screen opens and this activity closes.
	 */
	private View.OnClickListener mSaveListener = new View.OnClickListener() {
		public void onClick(View sender) {
			if (mIsPlaying) {
				handlePause();
			}

			if (Consts.VERSION_FREE && !FreeLimiter.canSaved(RingtoneEditActivity.this)) {
				Log.d(RingtoneEditActivity.class.toString(),
						"Number of ringtones allowed to be created is reached");
				final Intent intent = new Intent(RingtoneEditActivity.this,
						SaveReachedLimitActivity.class);
				startActivity(intent);
				finish();
			} else {
				Log.d(RingtoneEditActivity.class.toString(), "Going to save ringtone");
				saveRingtone();
				// Called right after saveRingtone starts its thread, before the write finishes.
				FreeLimiter.write();
			}
		}
	};

	private View.OnClickListener mPlayListener = new View.OnClickListener() {
		public void onClick(View sender) {
			onPlay();
		}
	};

	/**
	 * Reads marker times on the main thread, then writes that frame range on a worker thread
	 * behind a non-cancelable spinner. On success it posts the ringtone-assignment dialog; on
	 * failure it posts a fatal error.
	 */
	private void saveRingtone() {

		final String outPath = PathWorker.makeFilenameForMusic(mFilename,
				mSongMetadataReader);
		if (outPath == null) {
			HandlingErrors.showFinalAlert(this, new Exception(),
					R.string.no_unique_filename);
			return;
		}

		final IndeterminateProgressDialog indeterminateProgressDialog = new IndeterminateProgressDialog(
				this);
		indeterminateProgressDialog.show();

		// Marker x minus the waveform's left edge plus the offset gives an absolute pixel, which
		// is converted to seconds.
		final double startTime = mWaveformView.pixelsToSeconds(mStartMarker
				.getMarkerX() - mWaveformView.getLeft()
				+ mWaveformView.getOffset());
		final double endTime = mWaveformView.pixelsToSeconds(mEndMarker
				.getMarkerX() - mWaveformView.getLeft()
				+ mWaveformView.getOffset());

		Thread saveSoundFileThread = new Thread() {
			public void run() {

				try {
					File outFile = new File(outPath);

					int startFrame = mWaveformView.secondsToFrames(startTime);
					int endFrame = mWaveformView.secondsToFrames(endTime);
					int duration = endFrame - startFrame;
					mSoundFile.writeFile(outFile, startFrame, duration);

					CheapSoundFile.ProgressListener progressListener = new CheapSoundFile.ProgressListener() {
						public boolean reportProgress(double fractionComplete) {
							return true;
						}
					};

					// Parses the file just written with a listener that never cancels, so an
					// unreadable output goes to the catch block below.
					CheapSoundFile.create(outPath, progressListener);
				} catch (Exception e) {
					e.printStackTrace();
					indeterminateProgressDialog.dismiss();

					Exception exception = e;
					CharSequence errorMessage;
					// Compares the exception message with that exact text. On a match, null is
					// passed as the exception, which makes showFinalAlert take its non-error
					// branch for the title and logging.
					if ("No space left on device".equals(e.getMessage())) {
						errorMessage = getResources().getText(
								R.string.no_space_error);
						exception = null;
					} else {
						errorMessage = getResources().getText(
								R.string.write_error);
					}

					final CharSequence finalErrorMessage = errorMessage;
					final Exception finalException = exception;
					Runnable runnable = new Runnable() {
						public void run() {
							HandlingErrors.handleFatalError(
									RingtoneEditActivity.this,
									finalErrorMessage, finalException);
						}
					};
					mHandler.post(runnable);

					return;
				}
				indeterminateProgressDialog.dismiss();
				Log.d(RingtoneEditActivity.class.toString(), "Ringtone was saved to "
						+ outPath);
				Runnable runnable = new Runnable() {
					public void run() {
						showList(outPath);
					}
				};
				mHandler.post(runnable);
			}
		};
		saveSoundFileThread.start();
	}

	private void showList(final String outPath) {

		final AssignRingtoneAlertDialog assignRingtoneAlertDialog = new AssignRingtoneAlertDialog(
				this, outPath, mSongMetadataReader);
		assignRingtoneAlertDialog.show();

	}

	/**
	 * Start time is the start marker's absolute pixel converted to milliseconds, then to
	 * deciseconds. Free version: end is start plus the fixed length and delta is that length.
	 * Otherwise, end comes from the end marker, and delta is recomputed from the marker gap only
	 * when end minus start disagrees with it. The offset cancels out of the marker gap, so it is
	 * not added there.
	 */
	private void updateTimeTextViews() {
		mStartTimeTextView.setDeciSeconds(mWaveformView.pixelsToMillisecs(mWaveformView
				.getOffset()
				+ mStartMarker.getMarkerX()
				- mWaveformView.getLeft())
				/ TimeTextView.MILLISECONDS_IN_DECISECOND);

		if (Consts.VERSION_FREE) {
			int MAX_LENGTH_OF_RINGTONE_DSEC = (int) (MAX_LENGTH_OF_RINGTONE_SEC
					* TimeTextView.DECISECONDS_IN_SECOND);

			mEndTimeTextView.setDeciSeconds(mStartTimeTextView.getDeciSeconds()
					+ MAX_LENGTH_OF_RINGTONE_DSEC);
			mDeltaTimeTextView.setDeciSeconds(MAX_LENGTH_OF_RINGTONE_DSEC);
		} else {
			mEndTimeTextView.setDeciSeconds(mWaveformView.pixelsToMillisecs(mWaveformView
					.getOffset()
					+ mEndMarker.getMarkerX()
					- mWaveformView.getLeft())
					/ TimeTextView.MILLISECONDS_IN_DECISECOND);
			if (mEndTimeTextView.getDeciSeconds()
					- mStartTimeTextView.getDeciSeconds() != mDeltaTimeTextView
					.getDeciSeconds()) {
				mDeltaTimeTextView.setDeciSeconds(mWaveformView
						.pixelsToMillisecs(mEndMarker.getMarkerX()
								- mStartMarker.getMarkerX()) / TimeTextView.MILLISECONDS_IN_DECISECOND);
			}
		}

		// The position text is refreshed only during preview, from the player position plus the
		// subset offset.
		if (mIsPlaying && mPositionTimeTextView.getVisibility() == View.VISIBLE) {
			mPositionTimeTextView.setDeciSeconds((mPlayer.getCurrentPosition() + mPlayStartOffset)
					/ TimeTextView.MILLISECONDS_IN_DECISECOND);
		}

	}

	/**
	 * Progress dialog for loading. Cancelling clears mLoadingKeepGoing, and its listener returns
	 * that flag to the parser on each report, while also scaling progress to the bar.
	 */
	static class DeterminateProgressDialog extends ProgressDialog {
		private long mLoadingLastUpdateTime;
		private ProgressListener progressListener;

		public CheapSoundFile.ProgressListener getListener() {
			return progressListener;
		}

		public DeterminateProgressDialog(Context context) {
			super(context);
			mLoadingLastUpdateTime = System.currentTimeMillis();
			progressListener = new ProgressListener(this);
			mLoadingKeepGoing = true;

			setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setTitle(R.string.progress_dialog_loading);
			setCancelable(true);
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mLoadingKeepGoing = false;
				}
			});
		}

		boolean mLoadingKeepGoing;

		class ProgressListener implements CheapSoundFile.ProgressListener {
			private ProgressDialog progressDialog;

			public ProgressListener(ProgressDialog _progressDialog) {
				progressDialog = _progressDialog;
			}

			public boolean reportProgress(double fractionComplete) {
				long now = System.currentTimeMillis();
				// Updates the bar at most once per 100 ms. Example: fraction 0.25 with getMax()
				// 100 sets progress 25.
				if (now - mLoadingLastUpdateTime > 100) {
					progressDialog.setProgress((int) (progressDialog.getMax() * fractionComplete));
					mLoadingLastUpdateTime = now;
				}
				return mLoadingKeepGoing;
			}
		}
	}

	/**
	 * Spinner shown while saving; it cannot be cancelled, so it stays until the save thread
	 * dismisses it.
	 */
	private static class IndeterminateProgressDialog extends ProgressDialog {
		public IndeterminateProgressDialog(Context context) {
			super(context);
			setProgressStyle(ProgressDialog.STYLE_SPINNER);
			setTitle(R.string.progress_dialog_saving);
			setIndeterminate(true);
			setCancelable(false);
		}
	}

	public void waveformTouchStart() {
	}

	/**
	 * Ignored during preview. In the free version the drag is refused when the waveform remaining
	 * after it would be no longer than the fixed window. When the waveform's right end would pass
	 * left of the end marker, dx is reduced to line them up. The new offset is then clamped by
	 * trap, and the markers are corrected to the new scroll.
	 */
	public void waveformTouchMove(float dx, int initialOffset) {
		if (mIsPlaying) {
			return;
		} else if (Consts.VERSION_FREE) {
			// Prevent sliding waveform view behind start and end markers
			int currentOffset = mWaveformView.getOffset();
			double totalSecondsBehind = mWaveformView.pixelsToSeconds(mWaveformView
					.maxPos()
					- currentOffset + (int) dx);
			if (totalSecondsBehind <= MAX_LENGTH_OF_RINGTONE_SEC) {
				return;
			} else if (mWaveformView.maxPos() - currentOffset + dx < mEndMarker
					.getMarkerX()) {
				dx = mEndMarker.getMarkerX()
						- (mWaveformView.maxPos() - currentOffset);
			}

		}
		mWaveformView.setOffset(trap((int) (initialOffset - dx)));
		mStartMarker.correctMarkerX();
		mEndMarker.correctMarkerX();
		updateTimeTextViews();
		updateDisplay();
	}

	public void waveformTouchEnd() {
	}

	/**
	 * Keeps the preview marker on the playback cursor unless the user is dragging it, converting
	 * the absolute playback pixel to parent x by removing the offset and adding the left edge.
	 */
	public void waveformDraw() {
		if (mIsPlaying)
			updateDisplay();

		if (!mPreviewMarker.isDragging()) {
			mPreviewMarker.setMarkerX(mWaveformView.getPlayback()
					- mWaveformView.getOffset() + mWaveformView.getLeft());
		}
	}

	/**
	 * After any marker moves, the time labels and the waveform are refreshed.
	 */
	public void postSetMarkerX(MarkerImageView marker) {

		updateTimeTextViews();
		updateDisplay();
	}

	/**
	 * In the free version, or when the selection is at full length and the drag would lengthen it,
	 * the other marker moves by the same dx, keeping the length. Dragging the start moves the end,
	 * capped at the waveform's last pixel, and the start is held at the waveform's left edge.
	 * Dragging the end caps dx at the waveform end, and the start follows only while the end stays
	 * before it.
	 */
	public void markerTouchMove(MarkerImageView marker, float dx) {
		int localEndMarkerX;
		int localStartMarkerX;

		// The length is rounded to whole seconds; example: 29.6 s rounds to 30, which counts as at
		// maximum for a 30-second limit.
		boolean markerIsAtMaxLength = Math.round(mWaveformView
				.pixelsToSeconds(mEndMarker.getMarkerX() - mStartMarker.getMarkerX())) >= MAX_LENGTH_OF_RINGTONE_SEC;
		// Lengthening means the start moving left or the end moving right.
		boolean moveInIncreasingDirection = (marker == mStartMarker && dx < 0)
				|| (marker == mEndMarker && dx > 0);

		if (Consts.VERSION_FREE
				|| (markerIsAtMaxLength && moveInIncreasingDirection)) {

			if (marker == mStartMarker
					&& marker.getMarkerX() >= mWaveformView.getLeft()) {
				float leftX;
				if (mStartMarker.getMarkerX() + dx < mWaveformView.getLeft()) {
					leftX = mWaveformView.getLeft() - mStartMarker.getMarkerX();

				} else {
					leftX = dx;
				}
				localEndMarkerX = mEndMarker.getMarkerX()
						+ (int) leftX - mWaveformView.getLeft();
				int maxPossibleMarkerX = mWaveformView.maxPos()
						- mWaveformView.getOffset();
				if (localEndMarkerX > maxPossibleMarkerX) {
					localEndMarkerX = maxPossibleMarkerX;
				}
				mEndMarker.setRightMarkerX(mWaveformView.getLeft() + localEndMarkerX);
			} else if (marker == mEndMarker) {
				int maxPossibleMarkerX = mWaveformView.maxPos()
						- mWaveformView.getOffset() + mWaveformView.getLeft();
				System.out.println("x==" + dx);
				if (mEndMarker.getMarkerX() + dx > maxPossibleMarkerX) {
					dx = maxPossibleMarkerX - mEndMarker.getMarkerX();
					System.out.println("x==" + dx);
				}

				if (mEndMarker.getMarkerX() + dx - mWaveformView.getLeft() < mWaveformView.maxPos()
						- mWaveformView.getOffset()) {

					localStartMarkerX = mStartMarker.getMarkerX() + (int) dx;
					mStartMarker.setRightMarkerX(localStartMarkerX);

				}
			}

		}
		// Afterwards, in the free version, a start marker left of the waveform is put back at its
		// left edge.
		if (Consts.VERSION_FREE && !moveInIncreasingDirection
				&& mStartMarker.getMarkerX() < mWaveformView.getLeft()) {
			mStartMarker.setRightMarkerX(mWaveformView.getLeft());
		}

	}

	/**
	 * Releasing the preview marker restarts playback from where it was dropped.
	 */
	public void markerTouchEnd(final MarkerImageView marker) {

		if (marker == mPreviewMarker) {
			handlePlay(marker.getMarkerX() - mWaveformView.getLeft());
		}
	}

	/**
	 * Returns the clamped x actually applied to a marker. The end stays at or after the start and
	 * within MAX_LENGTH_OF_RINGTONE_SEC of it. The start stays at or before the end, and in the
	 * free version leaves room for the full window before the waveform end. The preview marker
	 * stays between the two. Every marker is then kept inside the waveform's data and its
	 * on-screen width. Example: start at 100 and secondsToPixels(30) equal to 600 cap the end at
	 * 700.
	 */
	public int preSetMarkerX(MarkerImageView marker, int px) {
		if (marker == mEndMarker) {
			if (Consts.VERSION_FREE) {
				if (mWaveformView.pixelsToSeconds(mWaveformView.maxPos()) < MAX_LENGTH_OF_RINGTONE_SEC) {
					px = mWaveformView.maxPos();
				}
				System.out.println("mWaveformView.secondsToPixels(mWaveformView.getLeft()+"
						+ "MAX_LENGTH_OF_RINGTONE_SEC) == "
						+ mWaveformView
								.secondsToPixels(mWaveformView.getLeft()
										+ MAX_LENGTH_OF_RINGTONE_SEC));
				System.out.println("newMarkerX==" + px);
				if (px < mWaveformView.secondsToPixels(mWaveformView
						.getLeft() + MAX_LENGTH_OF_RINGTONE_SEC)) {

					px = mWaveformView
							.secondsToPixels(mWaveformView.getLeft()
									+ MAX_LENGTH_OF_RINGTONE_SEC);

				}
			}

			if (px < mStartMarker.getMarkerX()) {
				px = mStartMarker.getMarkerX();
			}
			double pxSeconds = mWaveformView.pixelsToSeconds(px
					- mStartMarker.getMarkerX());
			if (pxSeconds > MAX_LENGTH_OF_RINGTONE_SEC) {
				px = mStartMarker.getMarkerX()
						+ mWaveformView.secondsToPixels(MAX_LENGTH_OF_RINGTONE_SEC);

			}

		} else if (marker == mStartMarker) {

			if (Consts.VERSION_FREE) {
				if (mWaveformView.pixelsToSeconds(mWaveformView.maxPos()) < MAX_LENGTH_OF_RINGTONE_SEC) {
					px = 0;
				}
				// Rightmost start, in parent x, that still leaves a full window of waveform data
				// before its end.
				int limit = mWaveformView.getLeft() + mWaveformView.maxPos()
						- mWaveformView.getOffset()
						- mWaveformView.secondsToPixels(MAX_LENGTH_OF_RINGTONE_SEC);

				if (px > limit) {
					px = limit;
				}
			}

			if (px > mEndMarker.getMarkerX()) {
				px = mEndMarker.getMarkerX();
			}
			double pxSeconds = mWaveformView.pixelsToSeconds(mEndMarker.getMarkerX()
					- px);

			if (pxSeconds > MAX_LENGTH_OF_RINGTONE_SEC) {
				px = mEndMarker.getMarkerX()
						- mWaveformView.secondsToPixels(MAX_LENGTH_OF_RINGTONE_SEC);
			}
		} else if (marker == mPreviewMarker) {
			if (px > mEndMarker.getMarkerX()) {
				px = mEndMarker.getMarkerX();
			}
			if (px < mStartMarker.getMarkerX()) {
				px = mStartMarker.getMarkerX();
			}
		}

		px = preventXFromPastEnd(px);

		if (px < mWaveformView.getLeft()) {
			px = mWaveformView.getLeft();
		}
		int maxPossibleMarkerX = mWaveformView.getLeft() + mWaveformView.getMeasuredWidth();
		if (px > maxPossibleMarkerX) {
			px = maxPossibleMarkerX;
		}

		return px;
	}

	/**
	 * Parent x of the waveform's last data pixel at the current scroll. Example: maxPos 5000,
	 * offset 4600, left 16 gives 416.
	 */
	private int preventXFromPastEnd(int px) {
		int maxPossibleMarkerX = mWaveformView.maxPos() - mWaveformView.getOffset()
				+ mWaveformView.getLeft();

		return px > maxPossibleMarkerX ? maxPossibleMarkerX : px;
	}

	private static class HandlingErrors {
		private static final int SERVER_ALLOWED_UNKNOWN = 0;
		private static final int SERVER_ALLOWED_NO = 1;
		private static final int SERVER_ALLOWED_YES = 2;

		private static final String PREF_ERROR_COUNT = "error_count";
		private static final String PREF_ERR_SERVER_CHECK = "err_server_check";

		/**
		 * Resolves the message resource and forwards to the text overload.
		 */
		private static void showFinalAlert(final Activity parent, final Exception e,
				final int messageResourceId) {
			showFinalAlert(parent, e, parent.getResources().getText(
					messageResourceId));
		}

		/**
		 * With an exception it logs the message and stack trace, uses the failure title and sets
		 * RESULT_CANCELED; without one it logs a success line. The dialog cannot be cancelled and
		 * its OK button finishes the activity, so each alert from here ends the screen.
		 */
		private static void showFinalAlert(final Activity parent, final Exception e,
				CharSequence message) {
			CharSequence title;
			if (e != null) {
				Log.e(parent.getResources().getString(R.string.app_name),
						"Error: " + message);
				Log.e(parent.getResources().getString(R.string.app_name),
						getStackTrace(e));

				title = parent.getResources().getText(R.string.alert_title_failure);
				parent.setResult(Activity.RESULT_CANCELED, new Intent());
			} else {
				Log.i(parent.getResources().getString(R.string.app_name),
						"Success: " + message);
				title = parent.getResources().getText(R.string.alert_title_success);
			}

			new AlertDialog.Builder(parent).setTitle(title).setMessage(message)
					.setPositiveButton(
							R.string.alert_ok_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									parent.finish();
								}
							}).setCancelable(false).show();
		}

		private static String getStackTrace(Exception e) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Autoflush makes each println inside printStackTrace reach the byte stream before
			// toString reads it.
			PrintWriter ps = new PrintWriter(baos, true);
			e.printStackTrace(ps);
			return baos.toString();
		}

		/**
		 * Increments a persistent error count in the activity's preferences, committing
		 * synchronously. With serverAllowed set to SERVER_ALLOWED_NO, it then shows the final
		 * alert.
		 */
		private static void handleFatalError(final Activity parent,
				final CharSequence errorString, final Exception exception) {
			Log.i(parent.getResources().getString(R.string.app_name), "handleFatalError");
			SharedPreferences prefs = parent.getPreferences(Context.MODE_PRIVATE);
			int failureCount = prefs.getInt(PREF_ERROR_COUNT, 0);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt(PREF_ERROR_COUNT, failureCount + 1);
			prefsEditor.commit();

			int serverAllowed = SERVER_ALLOWED_NO;

			if (serverAllowed == SERVER_ALLOWED_NO) {
				Log.i(parent.getResources().getString(R.string.app_name), "ERR: SERVER_ALLOWED_NO");

				showFinalAlert(parent, exception, errorString);
			} else {
				int allowServerCheckIndex = prefs.getInt(PREF_ERR_SERVER_CHECK, 1);

				if (failureCount < allowServerCheckIndex) {
					Log.i(parent.getResources().getString(R.string.app_name), "failureCount "
							+ failureCount + " is less than "
							+ allowServerCheckIndex);
					showFinalAlert(parent, exception, errorString);
				}
			}
		}
	}
}
