/*
 * Handles the Save button of the recording preview. In the free build, once FreeLimiter reports
 * that the limit is reached, it opens the limit screen and closes the preview. Otherwise it shows
 * a FileSaveDialog whose reply Message targets the handler here. The handler turns the typed name
 * into a record path and asks before overwriting an existing file, reopening the dialog if the
 * user declines. It then renames the recording, writes song metadata, counts the save and finishes
 * the preview with RESULT_OK.
 */
package by.fenteto.ringtonecreator.record;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import by.fenteto.ringtonecreator.Consts;
import by.fenteto.ringtonecreator.FreeLimiter;
import by.fenteto.ringtonecreator.PathWorker;
import by.fenteto.ringtonecreator.SongMetadataWriter;
import by.fenteto.ringtonecreator.activities.SaveReachedLimitActivity;

import java.io.File;

class RecordPreviewSaveListener implements View.OnClickListener
{
    /**
     * Built when the listener is built, so it runs on that thread's looper; in onCreate that is
     * the UI thread, which the AlertDialog needs.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message response) {

            String filenameFromUser = (String) response.obj;
            // The typed name goes through the same PathWorker call that RecordActivity uses for
            // its timestamp name.
            final String sanitizedFilename = PathWorker.sanitizePathForRecord(filenameFromUser);
            File file = new File(sanitizedFilename);

            if (file.exists()) {
                new AlertDialog.Builder(activity)
                        .setMessage("File already exists. Overwrite it?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finishSaveRecord(sanitizedFilename);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining builds a new dialog with a new Message, because a
                                // Message cannot be sent a second time.
                                showSaveDialog();
                            }
                        })
                        .show();
            } else {
                finishSaveRecord(sanitizedFilename);
            }


        }

        private void finishSaveRecord(String filename) {
            // The rename comes first so the metadata is written to the file under its final name.
            renameRingtone(filename);
            SongMetadataWriter.writeMetadataToRecord(activity, filename);

            // Counts this save toward the free-build limit.
            FreeLimiter.write();

            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    };

    private Activity activity;
    private String path;

    RecordPreviewSaveListener(Activity _activity, String _path)
    {
        activity = _activity;
        path = _path;
    }

    private void renameRingtone(String filename)
    {
        // Saving under the recording's own path needs no rename.
        if (!filename.equals(path)) {
            File oldFile = new File(path);
            File newFile = new File(filename);
            // The existing target, which the user has agreed to overwrite, is deleted first
            // because renameTo can fail when the destination exists.
            if (newFile.exists()) {
                newFile.delete();
            }
            // A failed rename is only logged; the flow still writes metadata and returns
            // RESULT_OK.
            boolean res = oldFile.renameTo(newFile);
            if (res) {
                Log.d(RecordPreviewActivity.class.toString(), "File " + path + " was successfully renamed to " + filename);
            } else {
                Log.e(RecordPreviewActivity.class.toString(), "File " + path + " was not renamed to " + filename + "!");
            }
        }
    }

    private void showSaveDialog()
    {
        // Message.obtain(handler) sets the handler as the target, which the dialog's sendToTarget
        // requires.
        Message message = Message.obtain(handler);
        FileSaveDialog fileSaveDialog = new FileSaveDialog(activity, message);
        fileSaveDialog.show();
    }

    @Override
    public void onClick(View v) {
        if (Consts.VERSION_FREE && !FreeLimiter.canSaved(activity)) {
            Log.d(RecordPreviewActivity.class.toString(), "Number of ringtones allowed to be created is reached");
            Intent intent = new Intent(activity, SaveReachedLimitActivity.class);
            activity.startActivity(intent);

            // RESULT_OK also makes RecordActivity finish, so the user leaves the recording screens
            // and lands on the limit screen.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
        else {
            showSaveDialog();
        }
    }
}
