/*
 * Shows the main menu and connects five image buttons to the screens they open. On the first
 * creation in the process, it starts a background thread that fetches a remote startup message and
 * posts the dialog to the UI thread if the message is enabled. The static flag is shared by every
 * instance of the activity, so recreating it does not fetch again. The flag is set as soon as the
 * thread starts, not when the fetch succeeds, so a failed fetch is not retried until the process
 * restarts.
 */
package by.fenteto.ringtonecreator.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import by.fenteto.ringtonecreator.R;
import by.fenteto.ringtonecreator.XmlVariablesReader;
import by.fenteto.ringtonecreator.activities.HelpActivity;
import by.fenteto.ringtonecreator.activities.MoreActivity;
import by.fenteto.ringtonecreator.ads.AdmobActivity;
import by.fenteto.ringtonecreator.managemyringtones.ManageMyRingtonesActivity;
import by.fenteto.ringtonecreator.pickup.PickFromMyMusicLibraryActivity;
import by.fenteto.ringtonecreator.record.RecordActivity;

import com.flurry.android.FlurryAgent;

import java.io.IOException;

import org.json.JSONException;

public class MainActivity extends AdmobActivity
{
    /**
     * Static, so it lasts for the process rather than one activity instance, and it is read and
     * written only from onCreate on the UI thread.
     */
    private static boolean wasStartupMessageShowed = false;
    
    private ImageButton btnMore = null;
    private ImageButton btnHelp = null;
    private ImageButton btnMyMusic = null;
    private ImageButton btnMyVoice = null;
    private ImageButton btnManageMyRingtones = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before the findViewById calls below, otherwise they return null
        // and setOnClickListener throws.
        setContentView(R.layout.menu);
        
        if (!wasStartupMessageShowed)
        {
            // The message is fetched from the network, which the UI thread must not wait for.
            new Thread()
            {
                public void run()
                {
                    showStartupMessageAlertDialog();
                }
            }.start();
            
            // Set right after the thread starts, before the fetch has any outcome, so exactly one
            // attempt is made per process whether it succeeds or not.
            wasStartupMessageShowed = true;
        }
        
        // Initialize top menu buttons
        btnMore = (ImageButton) findViewById(R.id.btn_more);
        btnHelp = (ImageButton) findViewById(R.id.btn_help);
        btnMyMusic = (ImageButton) findViewById(R.id.btn_mymusic);
        btnMyVoice = (ImageButton) findViewById(R.id.btn_myvoice);
        btnManageMyRingtones = (ImageButton) findViewById(R.id.btn_managemyringtones);
        
        // Set up the listener for the buttons
        btnMore.setOnClickListener(moreListener);
        btnHelp.setOnClickListener(helpListener);
        btnMyMusic.setOnClickListener(myMusicListener);
        btnMyVoice.setOnClickListener(myVoiceListener);
        btnManageMyRingtones.setOnClickListener(manageMyRingtonesListener);
    }
    
    /**
     * Listener fields are initialized when the object is constructed, before onCreate runs, so
     * they are already non-null when the buttons are given them.
     */
    private View.OnClickListener moreListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Counts the click under an event name inherited from the base class before the screen
            // opens.
            FlurryAgent.onEvent(TOTAL_CLICKS_ON_MORE_APPS);
            Intent intent = new Intent(MainActivity.this, MoreActivity.class);
            startActivity(intent);
        }
    };
    
    private View.OnClickListener helpListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(MainActivity.this, HelpActivity.class);
            startActivity(intent);
        }
    };
    
    private View.OnClickListener myMusicListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            Intent intent = new Intent(MainActivity.this, PickFromMyMusicLibraryActivity.class);
            startActivity(intent);
        }
    };
    
    private View.OnClickListener myVoiceListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(MainActivity.this, RecordActivity.class);
            startActivity(intent);
        }
    };
    
    private View.OnClickListener manageMyRingtonesListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(MainActivity.this, ManageMyRingtonesActivity.class);
            startActivity(intent);
        }
    };
    
    /**
     * Builds the dialog from remote JSON on the calling thread and shows it on the UI thread only
     * when its Enabled flag is "1". Failures are only logged, so the menu appears either way.
     */
    private void showStartupMessageAlertDialog()
    {
        try
        {
            // The constructor performs the blocking HTTP request and the JSON parse, which is why
            // this method runs off the UI thread; on failure it throws before any dialog exists.
            final StartupMessageAlertDialog dialog = new StartupMessageAlertDialog(this);
            if (dialog.isEnabled())
            {
                // Builder.show must run on the UI thread, and the isFinishing check skips the
                // dialog when the user left the activity while the request was in flight.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (!isFinishing())
                        {
                            dialog.show();
                        }
                    }
                });
            }
        }
        catch (IOException e)
        {
            XmlVariablesReader reader = new XmlVariablesReader(this);
            // The startup URL is read again only to name it in the log; a non-200 response ends up
            // here via the JSONException branch below, because it yields an empty body that the
            // parser rejects.
            Log.e(MainActivity.class.toString(), "I/O error during request to "
                    + reader.getStartupNag());
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            XmlVariablesReader reader = new XmlVariablesReader(this);
            Log.e(MainActivity.class.toString(), "Incorrect JSON file: "
                    + reader.getStartupNag());
            e.printStackTrace();
        }
    }
}
