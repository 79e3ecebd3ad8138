/*
 * List view that builds its adapter around the shared player. A player must be set before
 * initAdapter runs, and setPlayer also passes the player on to an adapter that already exists, so
 * the view and the adapter keep the same instance.
 */
package by.fenteto.ringtonecreator.managemyringtones;

import android.content.Context;
import android.util.AttributeSet;

import by.fenteto.ringtonecreator.MusicLibraryListView;

class ManageMyRingtonesListView extends MusicLibraryListView
{
    private RingtoneMediaPlayer mPlayer = null;
    
    public ManageMyRingtonesListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    void setPlayer(RingtoneMediaPlayer _player)
    {
        this.mPlayer  = _player;
        
        // Covers the case where the adapter was already built, so it switches to the new player
        // too.
        if (this.mAdapter != null)
        {
            ((ManageMyRingtonesListAdapter) this.mAdapter).setPlayer(mPlayer);
        }
    }
    
    @Override
    protected void initAdapter()
    {
        if (mPlayer == null)
        {
            throw new RuntimeException("Player is null, did you call setPlayer()?");
        }
        
        // A SecurityException or IllegalArgumentException while building the adapter leaves the
        // list with no adapter, showing it empty instead of crashing.
        try
        {
            mAdapter = new ManageMyRingtonesListAdapter(getActivity(), mPlayer);
            setAdapter(mAdapter);
        }
        catch (SecurityException e)
        {
            // we will just have an empty list.
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            // we will just have an empty list.
            e.printStackTrace();
        }
    }
}
