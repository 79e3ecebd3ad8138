/*
 * Provides a draggable marker image whose position lives in the RelativeLayout margins of its
 * LinearLayout parent; the marker X is that parent's horizontal centre. Touch-move deltas measured
 * in raw screen X shift the marker through setMarkerX. setMarkerX lets the listener replace the
 * requested position via preSetMarkerX and calls postSetMarkerX only after a real change. The
 * parent must be a LinearLayout laid out in a RelativeLayout and already measured, or the casts
 * and width-based maths fail.
 */
package by.fenteto.ringtonecreator.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class MarkerImageView extends ImageView {
    private MarkerListener listener;
    private boolean isDragging = false;
    /**
     * Raw screen X of the last touch point. It is rebased after each move so that each delta
     * covers only the motion since the previous event.
     */
    private float startX;

    public MarkerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    boolean isDragging() {
        return isDragging;
    }

    void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                // Raw coordinates are used because the marker itself moves during the drag, which
                // would shift view-relative X.
                startX = event.getRawX();
                requestFocus();
                break;
            case MotionEvent.ACTION_UP:
                isDragging = false;
                if (listener != null) {
                    listener.markerTouchEnd(MarkerImageView.this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    // The listener sees the delta before the marker is moved.
                    listener.markerTouchMove(MarkerImageView.this, event.getRawX() - startX);
                }
                int markerX = getMarkerX();
                // Example: with a centre of 200, startX 50 and rawX 62, the requested position is
                // 212.
                markerX = (int) (markerX + event.getRawX() - startX);
                setMarkerX(markerX);
                // Rebased even if the listener clamps the position, so the next delta reflects
                // only new finger motion.
                startX = event.getRawX();
                break;
        }
        return true;
    }

    int getMarkerX() {
        // Example: leftMargin 100 and parent width 40 give a centre of 120. An unmeasured parent
        // has width 0, so the result is just the left margin.
        return ((RelativeLayout.LayoutParams) getLinearParent().getLayoutParams()).leftMargin +
                getLinearParent().getMeasuredWidth() / 2;
    }

    int setMarkerX(int markerX) {
        if (listener != null) {
            // The listener may substitute a different position, and the returned value reflects
            // that substitution.
            markerX = listener.preSetMarkerX(this, markerX);
        }
        // An unchanged position skips the layout update and the postSetMarkerX callback.
        if (markerX != getMarkerX()) {
            setRightMarkerX(markerX);
            if (listener != null) {
                listener.postSetMarkerX(this);
            }
        }
        return markerX;
    }

    /**
     * Moves the parent layout so that its center lies at markerX.
     */
    void setRightMarkerX(int markerX) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLinearParent().getLayoutParams();
        lp.leftMargin = markerX - getLinearParent().getMeasuredWidth() / 2;
        // Example: markerX 120 with width 40 gives leftMargin 100 and rightMargin -100.
        lp.rightMargin = -markerX + getLinearParent().getMeasuredWidth() / 2;
        getLinearParent().setLayoutParams(lp);
        invalidate();
    }

    public void setVisibility(int visibility) {
        // Hides or shows the whole parent layout, not only the image.
        getLinearParent().setVisibility(visibility);
        super.setVisibility(visibility);
    }

    LinearLayout getLinearParent() {
        return (LinearLayout) super.getParent();
    }

    void correctMarkerX() {
        // Re-requests the current position so the listener's preSetMarkerX can adjust it. The
        // marker moves only if a different value comes back.
        setMarkerX(getMarkerX());
    }

    interface MarkerListener {
        int preSetMarkerX(MarkerImageView marker, int markerX);

        void postSetMarkerX(MarkerImageView marker);

        void markerTouchEnd(MarkerImageView marker);

        void markerTouchMove(MarkerImageView marker, float dx);
    }
}
