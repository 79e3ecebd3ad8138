/*
 * Handles the settings button of one ringtone row. It stops playback, shows a single-choice list
 * of actions taken from a string array, and when OK is pressed runs the chosen action on the file
 * path in the adapter's cursor at the stored position. The action is chosen by its index in the
 * array: 0 to 3 call Setter methods, while 4 and 5 hand off to the delete and share listeners. The
 * chosen index is kept in a field that the choice callback writes and the OK callback reads. It is
 * reset to 0 each time the dialog opens, to match the item checked at first.
 */
package by.fenteto.ringtonecreator.managemyringtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CursorAdapter;

import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.Setter;

class ButtonConfigListener implements View.OnClickListener
{
    private CursorAdapter adapter;
    private int position;
    private ButtonPlayListener buttonPlayListener;
    
    /**
     * Must agree with the checked index passed to setSingleChoiceItems; otherwise pressing OK
     * without touching the list would run a different action than the one shown as selected.
     */
    protected int selectedItem = 0;
    
    ButtonConfigListener(CursorAdapter _adapter, ButtonPlayListener _buttonPlayListener, int _position)
    {
        adapter = _adapter;
        position = _position;
        buttonPlayListener = _buttonPlayListener;
    }
    
    @Override
    public void onClick(final View v)
    {
        // First, stop playing
        buttonPlayListener.onlyPause();
        
        // Then, draw a dialog with possible options
        selectedItem = 0;
        
        // Labels come from this array, so reordering its entries changes which switch case each
        // label triggers.
        Resources resources = v.getContext().getResources();
        final String[] items = resources.getStringArray(R.array.manage_my_ringtones_menu);
        
        new AlertDialog.Builder(v.getContext())
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        selectedItem = which;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The view's context is cast to Activity, so the row must have been
                        // inflated with an activity context or this throws ClassCastException.
                        Activity activity = (Activity) v.getContext();
                        
                        // The cursor is read when OK is pressed, not when the dialog opened, so
                        // position refers to whichever row sits at that index in the current
                        // cursor.
                        Cursor c = adapter.getCursor();
                        c.moveToPosition(position);
                        
                        // moveToPosition on an empty cursor returns false without throwing, so
                        // this count check is what stops the column reads below.
                        if (c.getCount() == 0)
                        {
                            return;
                        }
                        
                        // Okay, what was selected?
                        // First, get the URI of the context
                        int dataIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                        String filename = c.getString(dataIndex);
                        // The DATA column holds a bare file path, so the parsed URI has no scheme;
                        // that is the form the Setter methods receive.
                        Uri ringtoneUri = Uri.parse(filename);
                        
                        // Second, figure out what was executed
                        switch (selectedItem)
                        {
                            case 0:
                                Setter.setAsDefaultRingtone(activity, ringtoneUri);
                                break;
                            
                            case 1:
                                Setter.assignToSpecificCaller(activity, ringtoneUri);
                                break;
                                
                            case 2:
                                Setter.setAsDefaultNotification(activity, ringtoneUri);
                                break;
                            
                            case 3:
                                Setter.setAsDefaultAlarm(activity, ringtoneUri);
                                break;
                            
                            // Delete and share reuse their own listeners with the same adapter and
                            // position; delete still shows its own confirmation, so this choice
                            // leads to a second dialog. Any index outside 0 to 5 does nothing.
                            case 4:
                                ButtonDeleteListener deleteListener = new ButtonDeleteListener(
                                        activity,
                                        adapter,
                                        position);
                                deleteListener.onClick(v);
                                break;
                            
                            case 5:
                                ButtonShareListener shareListener = new ButtonShareListener(
                                        activity,
                                        adapter,
                                        position);
                                shareListener.onClick(v);
                                break;
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(true)
                .show();
    }
}
