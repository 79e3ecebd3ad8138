/*
 * Deletes one ringtone row after the user confirms. A click shows a dialog with the row's title
 * and artist from the cursor. The positive button then deletes the file on disk and afterwards the
 * matching media-store entry. The media-store URI comes from a cursor column whose name is the
 * quoted internal or external content URI, tried in that order. If neither column exists, an alert
 * reports failure even though the file may already have been deleted.
 */
package by.fenteto.ringtonecreator.managemyringtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CursorAdapter;

import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.UIMethods;

import java.io.File;

class ButtonDeleteListener implements View.OnClickListener
{
    private Activity parent;
    private CursorAdapter mAdapter;
    private int position;
    private static final boolean DEBUG_CONFIRM_DELETE = true;

    ButtonDeleteListener(Activity _parent, CursorAdapter _adapter, int _position)
    {
        parent = _parent;
        mAdapter = _adapter;
        position = _position;
    }

    private void confirmDelete()
    {
        Cursor c = mAdapter.getCursor();
        c.moveToPosition(position);

        // On an empty cursor no dialog is shown, so the click does nothing.
        if (c.getCount() != 0)
        {
            int artistIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            int titleIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);

            String artist = c.getString(artistIndex);
            String title = c.getString(titleIndex);

            // The message is the prompt, a blank line, then the title and artist on separate
            // lines; a null title or artist appears as the text "null" through string
            // concatenation.
            CharSequence message = parent.getResources()
                    .getText(R.string.confirm_delete_ringtone).toString() + "\n\n" + title
                    + "\n" + artist;

            new AlertDialog.Builder(parent).setMessage(message)
                    .setPositiveButton(R.string.delete_ok_button,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    onDelete();
                                }
                            })
                    .setNegativeButton(R.string.delete_cancel_button, null).setCancelable(true)
                    .show();
        }
    }

    /**
     * Moves the cursor back to the confirmed row, which a rebind of the list may have left.
     * Deleting the file and removing the media-store row are independent: a failed file delete is
     * only logged.
     */
    private void onDelete()
    {
        // First, get the URI of the context
        Cursor c = mAdapter.getCursor();
        // The cursor is repositioned because the list may have moved it between the confirmation
        // dialog appearing and the button being pressed.
        c.moveToPosition(position);
        int dataIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        String filename = c.getString(dataIndex);

        // Try to delete the file itself
        boolean result = new File(filename).delete();

        if (result)
            Log.d(ButtonDeleteListener.class.toString(), "File " + filename
                    + " was successfully deleted");
        else
            Log.e(ButtonDeleteListener.class.toString(), "File " + filename + " was not deleted!");

        // Try to delete uri
        int uriIndex = c.getColumnIndex("\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"");
        // Each lookup succeeds only if the cursor has a column named exactly like the quoted URI;
        // getColumnIndex returns -1 instead of throwing when it is absent.
        if (uriIndex == -1)
        {
            uriIndex = c.getColumnIndex("\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"");
        }
        if (uriIndex == -1)
        {
            UIMethods.showFinalAlert(parent, parent.getResources().getText(R.string.delete_failed));
        }
        else
        {
            // For example, a column value B and an _ID of 42 give B/42, which names the single row
            // passed to delete.
            String itemUri = c.getString(uriIndex) + "/"
                    + c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            parent.getContentResolver().delete(Uri.parse(itemUri), null, null);
        }

    }

    @Override
    public void onClick(View view)
    {
        confirmDelete();

    }
}
