/*
 * Displays a time given in deciseconds as "ss.d", or as "mm:ss.d" when in minutes format; the
 * format is read from a styled attribute in the constructor. setDeciSeconds stores the raw value,
 * which getDeciSeconds returns, and rebuilds the text.
 */
package by.fenteto.ringtonecreator.edit;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import by.fenteto.ringtonecreator.R;

class TimeTextView extends TextView {
    public static final int DECISECONDS_IN_SECOND = 10;
    public static final int SECONDS_IN_MINUTE = 60;
    public static final int MILLISECONDS_IN_DECISECOND = 100;
    /**
     * Minutes format is used when the attribute is absent.
     */
    private Format format = Format.MINUTES;
    private int deciseconds = 0;

    public TimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // get format
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.TimeTextView);
        // Reads index 0 of the TimeTextView styleable. Any value other than "seconds" selects
        // minutes format.
        CharSequence formatValue = typedArray.getString(0);
        if (formatValue != null) {
            if (formatValue.toString().equals("seconds")) {
                format = Format.SECONDS;
            } else {
                format = Format.MINUTES;
            }
        }
        // Releases the styled attributes once the format has been read.
        typedArray.recycle();
    }

    int getDeciSeconds() {
        return deciseconds;
    }

    void setDeciSeconds(int _deciseconds) {
        this.deciseconds = _deciseconds;
        // Example: 1234 gives 123 s, so seconds 3, minutes 2 and rest 4, producing "02:03.4". In
        // seconds format it shows "03.4", dropping the minutes.
        int seconds = deciseconds / DECISECONDS_IN_SECOND % SECONDS_IN_MINUTE;
        int minutes = deciseconds / DECISECONDS_IN_SECOND / SECONDS_IN_MINUTE;
        int restDeciseconds = deciseconds % DECISECONDS_IN_SECOND;
        String restDecisecondsStr = Integer.toString(restDeciseconds);
        String secondsStr = Integer.toString(seconds);
        // Pads to two digits. Values with more digits, such as 100 minutes, are left as they are.
        if (secondsStr.length() == 1) {
            secondsStr = '0' + secondsStr;
        }
        String minutesStr = Integer.toString(minutes);
        if (minutesStr.length() == 1) {
            minutesStr = '0' + minutesStr;
        }
        String text = secondsStr + '.' + restDecisecondsStr;
        if (format == Format.MINUTES) {
            text = minutesStr + ':' + text;
        }
        setText(text);
    }

    enum Format {
        SECONDS, MINUTES;
    }

}
