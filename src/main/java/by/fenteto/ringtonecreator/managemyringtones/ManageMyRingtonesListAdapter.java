/*
 * Extends the music library adapter so each bound row's play and settings buttons get listeners
 * tied to that row's position and to the shared player. It also stores the position of the row
 * last started, which play listeners compare with their own position to decide whether a click
 * switches rows.
 */
package by.fenteto.ringtonecreator.managemyringtones;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import by.fenteto.ringtonecreator.MusicLibraryListAdapter;
import by.fenteto.ringtonecreator.R;

class ManageMyRingtonesListAdapter extends MusicLibraryListAdapter
{
    /**
     * These hold only the buttons of the row bound most recently, overwritten on every getView
     * call.
     */
    private ImageButton playImageButton;
    private ImageButton configImageButton;
    private RingtoneMediaPlayer player;
    
    /**
     * Set by ButtonPlayListener just before playback starts, and read when a click stops playback.
     */
    private int playPosition;
    
    ManageMyRingtonesListAdapter(Activity activity, RingtoneMediaPlayer _player)
    {
        super(activity, false);
        setPlayer(_player);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);
        
        playImageButton = (ImageButton) view.findViewById(R.id.playImageButton);
        configImageButton = (ImageButton) view.findViewById(R.id.configImageButton);
        
        // Fresh listeners on every bind keep recycled row views pointing at their current position
        // rather than the one they were first created for.
        ButtonPlayListener buttonPlayListener = new ButtonPlayListener(this, playImageButton, player, position);
        playImageButton.setOnClickListener(buttonPlayListener);
        ButtonConfigListener buttonConfigListener = new ButtonConfigListener(this, buttonPlayListener, position);
        configImageButton.setOnClickListener(buttonConfigListener);
        
        return view;
    }
    
    void setPlayer(RingtoneMediaPlayer _player)
    {
        this.player = _player;
    }
    
    void setPlayPosition(int _playPosition)
    {
        this.playPosition = _playPosition;
    }
    
    int getPlayPosition()
    {
        return this.playPosition;
    }
}
