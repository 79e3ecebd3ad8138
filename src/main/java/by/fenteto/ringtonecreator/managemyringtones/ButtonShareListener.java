/*
 * Shares one ringtone file through a chooser. It builds an ACTION_SEND intent with an HTML text
 * body, a subject, an empty recipient list and the file as a stream attachment. The row's file
 * path comes from the adapter's cursor at the stored position.
 */
package by.fenteto.ringtonecreator.managemyringtones;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CursorAdapter;

import by.fenteto.ringtonecreator.Consts;
import by.fenteto.ringtonecreator.ads.FlurryActivity;

import com.flurry.android.FlurryAgent;

class ButtonShareListener implements View.OnClickListener
{
    /**
     * Converted with Html.fromHtml below, so the anchor becomes a clickable link while the newline
     * collapses into ordinary whitespace.
     */
    private static final String TEXT = "Check out this ringtone I created just for you "
            + "using My Ringtone Maker app."
            + "\n<a href=\"" + Consts.URL_GET_THE_APP + "\">Get the app</a>"
            + " to create your own ringtones";
    private static final String SUBJECT = "I created this ringtone for you using My Ringtone Maker app";

    private Activity parent;
    private CursorAdapter mAdapter;
    private int position;

    ButtonShareListener(Activity _parent, CursorAdapter _adapter, int _position)
    {
        parent = _parent;
        mAdapter = _adapter;
        position = _position;
    }

    @Override
    public void onClick(View v)
    {
        // The share is counted before the empty-cursor check, so an empty list still records a
        // share without opening anything.
        FlurryAgent.onEvent(FlurryActivity.TOTAL_SHARES);

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");

        String[] to = new String[] {};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(TEXT));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                SUBJECT);

        // Second, get the FILE uri of the context
        Cursor c = mAdapter.getCursor();
        c.moveToPosition(position);

        if (c.getCount() == 0)
        {
            return;
        }

        int dataIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        String filename = "file://" + c.getString(dataIndex);

        Log.i(ButtonShareListener.class.toString(), "Going to attach " + filename + " to e-mail");

        Uri uri = Uri.parse(filename);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        parent.startActivity(Intent.createChooser(emailIntent, "Send ringtone"));
    }
}
