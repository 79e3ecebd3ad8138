/*
 * Stand-in for the AdMob banner, which can't be had here: a plain view that shows the words
 * "Ad banner" in the place of an ad and loads nothing.
 */
package com.admob.android.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setText("Ad banner");
        setGravity(Gravity.CENTER);
    }

    public void setPrimaryTextColor(int color) {
        setTextColor(0xff000000 | color);
    }

    public void setSecondaryTextColor(int color) {
    }

    public void setRequestInterval(int seconds) {
    }
}
