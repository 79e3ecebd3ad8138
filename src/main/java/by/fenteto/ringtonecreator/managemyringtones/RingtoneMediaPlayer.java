/*
 * Media player that remembers one view and sets that view to the play image whenever stop is
 * called. As a result, whichever row last started playing shows its play state again after a stop
 * issued from anywhere.
 */
package by.fenteto.ringtonecreator.managemyringtones;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import by.fenteto.ringtonecreator.R;

class RingtoneMediaPlayer extends MediaPlayer
{
    private View view;

    void setView(View _view)
    {
        this.view = _view;
    }

    /**
     * Stops playback and resets the attached view to the play image
     */
    @Override
    public void stop()
    {
        // super.stop runs first, so if it throws an IllegalStateException, the view keeps its
        // current image.
        super.stop();
        if (this.view != null)
        {
            System.out.println("this.view.setBackgroundResource(R.drawable.mmr_play_btn);");
            this.view.setBackgroundResource(R.drawable.mmr_play_btn);
        }
        else
        {
            Log.d(RingtoneMediaPlayer.class.toString(),
                    "View is null, did you call setView(View)?");
        }
    }
}
