/*
 * Hosts the ringtone list screen. It creates one player, gives it to the list view before init so
 * the adapter built there shares it, and stops and releases that player when the activity is
 * destroyed.
 */
package by.fenteto.ringtonecreator.managemyringtones;

import android.os.Bundle;
import android.util.Log;

import by.fenteto.ringtonecreator.BaseChildActivity;
import by.fenteto.ringtonecreator.R;

/**
 * Should allow user to configure their files
 */
public class ManageMyRingtonesActivity extends BaseChildActivity
{
    private RingtoneMediaPlayer mPlayer;
    private ManageMyRingtonesListView manageMyRingtonesListView;
    
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        setContentView(R.layout.manage_my_ringtones);
        
        initBackButton();
        
        mPlayer = new RingtoneMediaPlayer();
        
        manageMyRingtonesListView = (ManageMyRingtonesListView) findViewById(R.id.musicLibraryListView);
        // setPlayer must come before init, because the list view's initAdapter throws when no
        // player has been set.
        manageMyRingtonesListView.setPlayer(mPlayer);
        manageMyRingtonesListView.init(this);
        
        registerForContextMenu(manageMyRingtonesListView);
    }
    
    @Override
    protected void onDestroy()
    {
        Log.i(ManageMyRingtonesActivity.class.toString(), "onDestroy() was called");

        // If player is playing, stop it
        if (mPlayer != null && mPlayer.isPlaying())
        {
            mPlayer.stop();
            // isPlaying == false
        }
        if (mPlayer != null)
        {
            // release frees the native player, after which it cannot be reused, so this happens
            // only on destroy.
            mPlayer.release();
        }
        
        super.onDestroy();
    }
}
