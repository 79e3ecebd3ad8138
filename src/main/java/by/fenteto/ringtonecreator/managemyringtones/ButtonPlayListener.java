/*
 * Toggles playback for one list row using the single player shared by every row. A click while the
 * player is playing stops it, and then starts this row if the adapter's recorded play position
 * belongs to another row; otherwise the click just starts this row. Starting resets the player and
 * attaches this row's button so that stop can restore its image. It then loads the file path from
 * the cursor, prepares synchronously, records this row in the adapter and plays.
 */
package by.fenteto.ringtonecreator.managemyringtones;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import by.fenteto.ringtonecreator.R;

import java.io.IOException;

class ButtonPlayListener implements View.OnClickListener
{
    private ImageButton playImageButton;
    private ManageMyRingtonesListAdapter mAdapter;
    private int position;
    private RingtoneMediaPlayer mPlayer;
    
    ButtonPlayListener(ManageMyRingtonesListAdapter _adapter, ImageButton _playImageButton, RingtoneMediaPlayer _player,
            int position)
    {
        mAdapter = _adapter;
        this.position = position;
        this.mPlayer = _player;
        this.playImageButton = _playImageButton;
    }
    
    @Override
    public void onClick(View v)
    {
        Log.d(ButtonPlayListener.class.toString(), "Play button was clicked");
        if (mPlayer != null && mPlayer.isPlaying())
        {
            handlePause();
        }
        else
        {
            handlePlay();
        }
    }
    
    private void handlePlay()
    {
        Log.d(ButtonPlayListener.class.toString(), "Going to play record");
        // Returns the shared player to idle so a new data source can be set whether it was
        // playing, stopped or prepared with another file.
        mPlayer.reset();
        
        // The completion callback is replaced on every play, so only the row started last restores
        // its image on completion.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public synchronized void onCompletion(MediaPlayer arg0)
            {
                Log.d(ButtonPlayListener.class.toString(), "Record is completed position == "
                        + position);
                onlyPause();
            }
        });
        
        // Binding this row's button lets a stop from anywhere, such as another row or the
        // activity, restore the play image on this row.
        mPlayer.setView(playImageButton);
        
        try
        {
            Cursor c = mAdapter.getCursor();
            c.moveToPosition(position);
            System.out.println("c.moveToPosition(" + position + ");");
            // On an empty cursor the player stays reset and the button image is left unchanged.
            if (c.getCount() == 0)
            {
                return;
            }
            
            int dataIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            String filename = c.getString(dataIndex);
            
            Log.d(ButtonPlayListener.class.toString(), "Going to play " + filename);
            
            mPlayer.setDataSource(filename);
            // prepare is synchronous, so start below runs only once the file is loaded; if
            // setDataSource or prepare throws, the stop image and play position are never set.
            mPlayer.prepare();
            
            playImageButton.setBackgroundResource(R.drawable.mmr_stop_btn);
            // Recorded before start so a later click on another row can tell that this row is the
            // one playing.
            mAdapter.setPlayPosition(position);
            
            mPlayer.start();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        System.out.println("mp.start()");
    }
    
    /**
     * Stop playing, then start playing this item if another one was playing
     */
    void handlePause()
    {
        onlyPause();
        
        // Example: row 2 is playing and row 5 is clicked, so 2 differs from 5 and row 5 starts;
        // clicking row 2 again only stops it.
        if (mAdapter.getPlayPosition() != position)
        {
            handlePlay();
        }
    }
    
    void onlyPause()
    {
        Log.d(ButtonPlayListener.class.toString(), "Going to stop playing");
        // stop is called only while playing, but the button is reset to the play image in either
        // case.
        if (mPlayer != null && mPlayer.isPlaying())
        {
            mPlayer.stop();
        }
        playImageButton.setBackgroundResource(R.drawable.mmr_play_btn);
    }
}
