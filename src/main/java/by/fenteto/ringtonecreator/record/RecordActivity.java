/*
 * Records microphone audio to a file for a limited time, then opens a preview of the result. One
 * button toggles between handleRecord and handleStop according to mIsRecord. handleRecord builds a
 * timestamp path, starts MediaRecorder and runs a once-per-second timer that updates the pie on
 * the UI thread and stops recording when the time limit is reached. handleStop releases the
 * recorder and opens RecordPreviewActivity with the path. The preview's result either closes this
 * screen or deletes the take so the user can record again.
 */
package by.fenteto.ringtonecreator.record;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import by.fenteto.ringtonecreator.BaseChildActivity;
import by.fenteto.ringtonecreator.Consts;
import by.fenteto.ringtonecreator.PathWorker;
import by.fenteto.ringtonecreator.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordActivity extends BaseChildActivity {
    private static final int TOTAL_PERCENTS = 100;
    private static final int MS_IN_SEC = 1000;
    /**
     * The recording limit in seconds, shorter in the free build; progress reaches 100 percent
     * after this many seconds.
     */
    private static final int MAX_TIME_SECONDS = Consts.VERSION_FREE ? 20 : 30;
    private MediaRecorder mMediaRecorder;

    /**
     * Set here so onDestroy can cancel it even if recording never started. handleRecord creates a
     * fresh Timer because a cancelled Timer cannot be scheduled again.
     */
    private Timer mTimer = new Timer();

    private ProgressPieView mProgressPie;
    private ImageButton recordButton;
    /**
     * True from handleRecord until stop. It picks the button's action and gates the timer task.
     */
    private boolean mIsRecord = false;
    private AlertDialog mFinishDialog;
    /**
     * Set after the recorder has started, so recorder setup time is not counted in the elapsed
     * time.
     */
    private long startTime;
    /**
     * The file of the current take: it is written by the recorder, passed to the preview and
     * removed by deletePreviousRecord.
     */
    private String mPath;

    // Intent request code of activity
    static final int RECORD_PREVIEW_ACTIVITY_REQUEST_CODE = 1;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record);

        initBackButton();

        recordButton = (ImageButton) this.findViewById(R.id.recordButton);
        recordButton.setOnClickListener(recordListener);
        mProgressPie = (ProgressPieView) findViewById(R.id.img_microphone);
    }

    private View.OnClickListener recordListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mIsRecord) {
                handleStop();
            } else {
                handleRecord();
            }
        }
    };

    /*
     * Actions if Record button is pressed
     */
    protected void handleRecord() {
        mIsRecord = true;
        mProgressPie.startRecord();
        stopRecordButton();
        // Each take is named from the current time in milliseconds, so every take gets a new name;
        // PathWorker builds the full path from it.
        mPath = PathWorker.sanitizePathForRecord("" + System.currentTimeMillis());
        try {
            // If storage is not mounted or the directory cannot be created, the activity closes.
            start();
        } catch (IOException e) {
            e.printStackTrace();
            finish();
            return;
        }
        startTime = System.currentTimeMillis();
        
        // Created on the UI thread, so the Runnables posted from the timer thread run there.
        final Handler handler = new Handler();
        
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                if (mIsRecord) {
                    long now = System.currentTimeMillis();
                    // Elapsed milliseconds as a percent of the limit. With a 20 s limit, 5000 ms
                    // gives 5000 * 100 / 1000 / 20 = 25. The arithmetic is long and truncates at
                    // each division.
                    final int progressValue = (int) ((now - startTime) * TOTAL_PERCENTS / MS_IN_SEC / MAX_TIME_SECONDS);
                    handler.post(new Runnable() {
                        public void run() {
                            // The first tick that reaches 100 percent stops the recording and
                            // opens the preview instead of drawing a full pie.
                            if (progressValue < TOTAL_PERCENTS) {
                                mProgressPie.setProgressValue(progressValue);
                            } else {
                                handleStop();
                            }
                        }
                    });
                }
            }
        }, 0, MS_IN_SEC);   
    }

    /*
     * Actions if Stop button is pressed
     */
    protected void handleStop() {
        // The recorder is reset and released before the preview opens the same file.
        stop();
        recordPreview();
    }

    /*
     * Start record preview activity
     */
    private void recordPreview() {
        Intent intent = new Intent(this, RecordPreviewActivity.class);
        // The plain path travels as the intent's data URI, and the preview reads it back with
        // toString.
        Uri uri = Uri.parse(mPath);
        intent.setData(uri);
        this.startActivityForResult(intent, RECORD_PREVIEW_ACTIVITY_REQUEST_CODE);
    }

    /* 
     * Replaces Stop record button with Record
     */
    private void startRecordButton() {
        recordButton.setBackgroundResource(R.drawable.btn_record);
    }

    @Override
    protected void onDestroy() {
        // Cancelling an already cancelled Timer has no effect, so this also works after stop.
        mTimer.cancel();
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }

        if (mFinishDialog != null) {
            mFinishDialog.dismiss();
        }

        // Removes the last take's file if it still exists at mPath when the screen goes away.
        deletePreviousRecord();

        super.onDestroy();
    }

    private void deletePreviousRecord() {
        // mPath is null before the first take, and a file that no longer exists is skipped without
        // logging.
        if (mPath != null) {
            File fileToDelete = new File(mPath);
            if (fileToDelete.exists()) {
                boolean result = fileToDelete.delete();
                if (result) {
                    Log.d(RecordActivity.class.toString(), "File " + mPath + " was successfully deleted");
                } else {
                    Log.e(RecordActivity.class.toString(), "File " + mPath + " was not deleted!");
                }
            }
        }
    }

    /**
     * start recording from MIC and save result on disk
     * 
     * @throws IOException
     */
    private void start() throws IOException {
        String state = Environment.getExternalStorageState();
        // Recording needs mounted external storage; otherwise start fails with an IOException that
        // names the current state.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            throw new IOException("SD Card is not mounted.  It is " + state + ".");
        }
        System.out.println("path==" + mPath);
        // make sure the directory we plan to store the recording in exists
        File directory = new File(mPath).getParentFile();
        // mkdirs runs only when the directory is missing, and if it fails start aborts.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Path to file could not be created.");
        }

        mMediaRecorder = new MediaRecorder();

        // MediaRecorder needs this order: source, output format, encoder, output file, then
        // prepare and start. A different order throws IllegalStateException.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

        mMediaRecorder.setOutputFile(mPath);
        mMediaRecorder.prepare();
        mMediaRecorder.start();
    }

    /**
     * stop recording
     */
    private void stop() {
        if (mMediaRecorder != null) {
            // reset stops an active recording and returns the recorder to idle before release
            // frees it.
            mMediaRecorder.reset();
            mMediaRecorder.release();
        }
        mIsRecord = false;
        // A cancelled timer cannot be reused, so the next handleRecord builds a new one.
        mTimer.cancel();
        mProgressPie.stopRecord();
        startRecordButton();
    }

    private void stopRecordButton() {
        recordButton.setBackgroundResource(R.drawable.btn_trim_stop);
    }

    /**
     *  Called on finish of RecordPreviewActivity
     *  
     *  @param requestCode 
     *          Is RECORD_PREVIEW_ACTIVITY_REQUEST_CODE.
     *  @param resultCode 
     *          Is -1 on save recPreviewButton, 0 on  restart or back button.
     *  @param data
     *          is not used
     */  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECORD_PREVIEW_ACTIVITY_REQUEST_CODE) {
            // RESULT_OK is -1 and RESULT_CANCELED is 0. The preview's Restart and Back land in the
            // second branch.
            if (resultCode == RESULT_OK) {
                // Save in the preview, and also the free-limit path, return RESULT_OK, so the
                // whole recording flow closes.
                finish();
            } else if (resultCode == RESULT_CANCELED) { 
                // it needs to delete previous record
                // if user clicked "restart" or back button
                deletePreviousRecord();
            }
        }

    }
}
