/*
 * Downloads a JSON object from the startup URL held in the app's XML configuration, reads six
 * string fields from it, and configures itself as an alert-dialog builder with that title, message
 * and two buttons. All network and parsing work happens in the constructor, so the caller must
 * construct it off the UI thread and then use isEnabled to decide whether to call show. show
 * counts an analytics event before displaying. The button labelled with the OKButton text counts a
 * click and opens the stored URL in a browser, while the other button only counts a click.
 */
package by.fenteto.ringtonecreator.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import by.fenteto.ringtonecreator.XmlVariablesReader;
import by.fenteto.ringtonecreator.ads.FlurryActivity;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class loads the JSON, and opens it in an alert dialog
 */
class StartupMessageAlertDialog extends AlertDialog.Builder
{
    /**
     * Every key is read with getString, so a single missing key throws JSONException and the whole
     * dialog is abandoned.
     */
    private static final class JsonKeys
    {
        private static final String BODY = "Body";
        private static final String URL = "URL";
        private static final String ENABLED = "Enabled";
        private static final String OK_BUTTON = "OKButton";
        private static final String CANCEL_BUTTON = "CancelButton";
        private static final String TITLE = "Title";
    }
    
    /**
     * Holds the context passed in so the OK listener can start the browser activity from it.
     */
    private Context context;
    
    private final String body;
    private final String url;
    private final boolean enabled;
    private final String okButtonStr;
    private final String cancelButtonStr;
    private final String title;

    StartupMessageAlertDialog(Context _context) throws IOException, JSONException
    {
        super(_context);

        this.context = _context;
        
        XmlVariablesReader reader = new XmlVariablesReader(context);
        String startupNag = reader.getStartupNag();
        
        InputStream in = openHttpConnection(startupNag);
        String data = convertStreamToString(in);
        
        // A top-level value that is not an object is refused with JSONException.
        JSONObject jsonOb = new JSONObject(new JSONTokener(data));
        
        this.body = jsonOb.getString(JsonKeys.BODY);
        this.url = jsonOb.getString(JsonKeys.URL);
        // Only the exact string "1" enables the dialog; "true" or " 1" leave it disabled.
        this.enabled = jsonOb.getString(JsonKeys.ENABLED).equals("1");
        this.okButtonStr = jsonOb.getString(JsonKeys.OK_BUTTON);
        this.cancelButtonStr = jsonOb.getString(JsonKeys.CANCEL_BUTTON);
        this.title = jsonOb.getString(JsonKeys.TITLE);

        // Now we can initialize AlertDialog.Builder
        this.setTitle(title);
        // Labels and listeners stay paired: the OK text and okListener share the negative slot,
        // the cancel text and cancelListener the positive slot, which affects only where each
        // button appears.
        this.setNegativeButton(okButtonStr, okListener);
        this.setPositiveButton(cancelButtonStr, cancelListener);
        this.setCancelable(true);
        this.setMessage(body);
    }
    
    @Override
    public AlertDialog show()
    {
        FlurryAgent.onEvent(FlurryActivity.TOTAL_TIMES_STARTUP_MESSAGE);
        return super.show();
    }

    /**
     * Field initializers run before the constructor body, so this and okListener are non-null by
     * the time they are passed to the button setters.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            FlurryAgent.onEvent(FlurryActivity.TOTAL_TIMES_USER_CLICKED_NO_THANKS);
        }
    };

    private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            FlurryAgent.onEvent(FlurryActivity.TOTAL_TIMES_USER_CLICKED_OKAY);
            // Opens the URL read from the JSON with the stored context, so the viewer starts from
            // whatever context built this dialog.
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browse);
        }
    };

    /*
     * Create a connection to a URL and receive the response (may be very slow)
     */
    private InputStream openHttpConnection(String urlString) throws IOException
    {
        // Stays null unless the final status is 200, so any other status returns null without an
        // exception; redirects are followed first, so a redirect ending in 200 still yields a
        // stream.
        InputStream in = null;
        int response = -1;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        // A scheme that does not produce an HTTP connection is refused before any request is made;
        // https passes because its connection type extends HttpURLConnection.
        if (!(conn instanceof HttpURLConnection))
        {
            throw new IOException("Not an HTTP connection");
        }

        try
        {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK)
            {
                in = httpConn.getInputStream();
            }
        }
        catch (Exception ex)
        {
            // Any failure while configuring, connecting or reading the status is rethrown as a
            // plain IOException without the original cause attached, so callers see only this
            // message.
            throw new IOException("Error connecting");
        }

        return in;
    }

    /**
     * Reads the whole body as UTF-8 in 1024-char chunks. A null stream, which happens on a non-200
     * response, yields an empty string, and the JSON parse then rejects it.
     */
    private String convertStreamToString(InputStream is) throws IOException
    {
        if (is != null)
        {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];

            try
            {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1)
                {
                    writer.write(buffer, 0, n);
                }
            }
            finally
            {
                // Closing in finally releases the stream even when decoding or reading fails
                // partway.
                is.close();
            }

            return writer.toString();
        }
        else
        {
            return "";
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
