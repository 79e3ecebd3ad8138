/*
 * Builds a single-choice dialog over the parent activity that lets the user choose how a saved
 * sound file is used. The list listener only records the checked index, and the OK listener acts
 * on it. Indexes 0, 1, 3 and 4 write the file's metadata through SongMetadataWriter with a
 * matching FileKind, then set RESULT_OK and finish the parent. Indexes 1, 3 and 4 also pass the
 * Uri the writer returns to a Setter method, while index 2 hands the parsed filename Uri straight
 * to Setter.
 */
package by.fenteto.ringtonecreator.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

import by.fenteto.ringtonecreator.FileKind;
import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.Setter;
import by.fenteto.ringtonecreator.SongMetadataReader;
import by.fenteto.ringtonecreator.SongMetadataWriter;

class AssignRingtoneAlertDialog extends AlertDialog.Builder {
    /**
     * Index of the checked row. It starts at 0 to match the initially checked item given to
     * setSingleChoiceItems, so pressing OK without touching the list runs branch 0.
     */
    private int mSelectedItem;
    private Activity mParent;
    private Uri mRingtoneUri;

    AssignRingtoneAlertDialog(final Activity parent, final String filename, final SongMetadataReader songMetadataReader) {
        super(parent);
        mParent = parent;
        setTitle(parent.getString(R.string.set_title));
        // Checking a row only stores its index. Nothing is written or assigned until OK is
        // pressed.
        setSingleChoiceItems(R.array.set_items, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mSelectedItem = which;
            }
        });
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Stored in a field, but only the index 2 branch reads it.
                    mRingtoneUri = Uri.parse(filename);

                    Uri newUri;
                    // Every listed branch overwrites this value before using it.
                    FileKind fileKind = FileKind.FILE_KIND_MUSIC;
                    switch (mSelectedItem) {
                        case 0: // create another ringtone
                            Log.d(AssignRingtoneAlertDialog.class.toString(), "Create another ringtone");
                            fileKind = FileKind.FILE_KIND_RINGTONE;
                            // Index 0 writes the file as a ringtone and closes the parent with
                            // RESULT_OK, but assigns it to nothing.
                            newUri = SongMetadataWriter.writeMetadataToMusic(parent, filename, songMetadataReader, fileKind);
                            parent.setResult(Activity.RESULT_OK);
                            parent.finish();
                            break;
                        case 1: // set as default ringtone
                            Log.d(AssignRingtoneAlertDialog.class.toString(), "Set as default ringtone");
                            fileKind = FileKind.FILE_KIND_RINGTONE;
                            newUri = SongMetadataWriter.writeMetadataToMusic(parent, filename, songMetadataReader, fileKind);
                            System.out.println("newUri == " + newUri);

                            // Uses the Uri returned by the writer, not the parsed filename.
                            Setter.setAsDefaultRingtone(mParent, newUri);

                            parent.setResult(Activity.RESULT_OK);
                            parent.finish();
                            break;
                        case 2: // assign to specific caller
                            Log.d(AssignRingtoneAlertDialog.class.toString(), "Assign to specific caller");
                            fileKind = FileKind.FILE_KIND_RINGTONE;
                            // This branch neither writes metadata nor finishes the parent, so the
                            // activity stays open after the dialog closes.
                            Setter.assignToSpecificCaller(mParent, mRingtoneUri);
                            break;
                        case 3: // set as default notification
                            Log.d(AssignRingtoneAlertDialog.class.toString(), "Set as default notification");
                            fileKind = FileKind.FILE_KIND_NOTIFICATION;
                            newUri = SongMetadataWriter.writeMetadataToMusic(parent, filename, songMetadataReader, fileKind);
                            System.out.println("newUri == " + newUri);
                            Setter.setAsDefaultNotification(mParent, newUri);
                            parent.setResult(Activity.RESULT_OK);
                            parent.finish();
                            break;
                        case 4: // set as default alarm
                            Log.d(AssignRingtoneAlertDialog.class.toString(), "Set as default alarm");
                            fileKind = FileKind.FILE_KIND_ALARM;
                            newUri = SongMetadataWriter.writeMetadataToMusic(parent, filename, songMetadataReader, fileKind);
                            System.out.println("newUri == " + newUri);
                            Setter.setAsDefaultAlarm(mParent, newUri);
                            parent.setResult(Activity.RESULT_OK);
                            parent.finish();
                            break;
                    }
                    // Runs after every branch, including an index that matches no case.
                    dialog.dismiss();
                }
            }
        });
    }

}
