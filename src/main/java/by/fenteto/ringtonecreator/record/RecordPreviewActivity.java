/*
 * Plays back a just-made recording and lets the user save it, discard it and record again, or go
 * back. The file path arrives as the intent's data URI. The preview button toggles playback
 * through an anonymous listener that holds the playing flag and starts or stops both a MediaPlayer
 * and the speaker animation; playback also stops by itself at the end of the file. Restart and
 * Back return RESULT_CANCELED to the recording screen, while saving is handed to
 * RecordPreviewSaveListener.
 */
package by.fenteto.ringtonecreator.record;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.ads.AdmobActivity;

import java.io.File;
import java.io.IOException;

public class RecordPreviewActivity extends AdmobActivity {
    private ImageButton mBackButton;
    private ImageButton mPreviewButton;
    private ImageButton mSaveButton;
    private ImageButton mRestartButton;
    private String mPath;
    /**
     * A new player is created on each start and released on stop, on completion and in onDestroy.
     */
    protected MediaPlayer mMediaPlayer;
    private AnimatedImageView mAnimation;

    private View.OnClickListener mSaveListener;
    
    private View.OnClickListener mPreviewListener = new View.OnClickListener()
    {
        // Decides whether a click starts or stops playback: start sets it and stop clears it.
        private boolean isPlaying = false;

        protected MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // When the file ends, this resets the icon, the flag and the animation, just as a
                // click on stop does.
                stop();
            }
        };

        private void stop()
        {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
            isPlaying = false;
            startPreviewButton();
            mAnimation.stop();
        }

        
        private void start()
        {
            // The button shows the stop icon and the animation runs while playing.
            stopPreviewButton();
            mAnimation.start();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(onCompletionListener);

            try {
                // setDataSource, prepare and start must run in this order. prepare is synchronous
                // and blocks the UI thread until the file is ready.
                mMediaPlayer.setDataSource(mPath);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            isPlaying = true;
        }
        
        public void onClick(View v) {
            if (isPlaying) {
                stop();
            } else {
                start();
            }
        }
    };

    private View.OnClickListener mRestartListener = new View.OnClickListener() {
        public void onClick(View v)
        {
            // The recording is deleted here. RESULT_CANCELED then makes RecordActivity clear
            // its path as well.
            File recordingFile = new File(mPath);
            recordingFile.delete();
            setResult(RESULT_CANCELED);
            finish();
        }
    };
    
    private View.OnClickListener mBackListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The file is kept for now. RecordActivity deletes it on RESULT_CANCELED.
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // The URI was built from a plain file path, so toString gives that path back.
        mPath = uri.toString();

        setContentView(R.layout.record_preview);

        mBackButton = (ImageButton) findViewById(R.id.backButton);
        mBackButton.setOnClickListener(mBackListener);
        
        mPreviewButton = (ImageButton) findViewById(R.id.PreviewImageButton);
        mPreviewButton.setOnClickListener(mPreviewListener);

        mRestartButton = (ImageButton) findViewById(R.id.RestartImageButton);
        mRestartButton.setOnClickListener(mRestartListener);

        mSaveButton = (ImageButton) findViewById(R.id.SaveImageButton);
        // The save listener gets this activity and the path so it can rename the file and finish
        // this screen itself.
        mSaveListener = new RecordPreviewSaveListener(this, mPath);
        mSaveButton.setOnClickListener(mSaveListener);

        mAnimation = (AnimatedImageView) findViewById(R.id.animation);
    }

    // Back, Restart and Save close the screen while it may still play.
    @Override
    protected void onDestroy() {
        if (mMediaPlayer != null) {
            // Releasing the player ends any playback, and stopping the animation stops its timer
            // from posting more frames.
            mMediaPlayer.release();
        }
        mAnimation.stop();
        super.onDestroy();
    }

    /**
     * Shows the play icon on the preview button
     */
    protected void startPreviewButton() {
        mPreviewButton.setBackgroundResource(R.drawable.btn_trim_play);
    }

    /**
     * Shows the stop icon on the preview button
     */
    protected void stopPreviewButton() {
        mPreviewButton.setBackgroundResource(R.drawable.btn_trim_stop);
    }
}
