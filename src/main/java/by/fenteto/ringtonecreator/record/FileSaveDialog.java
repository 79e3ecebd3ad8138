/*
 * Asks the user for a file name and hands it back through a Message supplied by the caller. The
 * constructor inflates the layout, fills the text field with a default name fully selected, and
 * wires both buttons. Save puts the typed text into the message's obj, sends it to the message's
 * target Handler and closes the dialog, while Cancel only closes it and sends nothing. kindToName
 * is a separate static helper that maps a FileKind to an English label.
 */
package by.fenteto.ringtonecreator.record;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import by.fenteto.ringtonecreator.FileKind;
import by.fenteto.ringtonecreator.R;

/**
 * Dialog will be shown after user performed 'Save' button
 * It asks for the file name and sends it back in the response message
 */
class FileSaveDialog extends Dialog 
{
    /**
     * The caller creates this Message and sets its target Handler; on Save that handler receives
     * the filename as a String in obj.
     */
    private Message mResponse;
    private Button mSaveButton;
    private Button mCancelButton;
    private EditText mFilename;

    private View.OnClickListener mSaveListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The text is sent exactly as typed, and an empty field gives an empty string; any
            // cleanup is left to the receiver.
            mResponse.obj = mFilename.getText().toString();
            System.out.println("mResponse.obj == " + mResponse.obj);
            mResponse.sendToTarget();
            dismiss();
        }
    };

    private View.OnClickListener mCancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            dismiss();
        }
    };

    FileSaveDialog(Activity a, Message response) 
    {
        super(a);
        
        setContentView(R.layout.file_save);
        
        setTitle(a.getResources().getString(R.string.file_save_title));

        mFilename = (EditText) findViewById(R.id.filename);
        mFilename.setText(R.string.name_your_ringtone);
        // Selecting the default text lets the first keystroke replace it.
        mFilename.selectAll();

        mSaveButton = (Button) findViewById(R.id.save);
        mSaveButton.setOnClickListener(mSaveListener);

        mCancelButton = (Button) findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(mCancelListener);

        mResponse = response;
    }

    @Deprecated
    public static String kindToName(FileKind kind)
    {
        // FileKind values that the switch does not cover return this default. A null kind throws
        // NullPointerException at the switch.
        String name = "Unknown";
        switch (kind) {
            case FILE_KIND_MUSIC:
                name = "Music";
                break;
            case FILE_KIND_ALARM:
                name = "Alarm";
                break;
            case FILE_KIND_NOTIFICATION:
                name = "Notification";
                break;
            case FILE_KIND_RINGTONE:
                name = "Ringtone";
                break;
        }
        return name;
    }

}
