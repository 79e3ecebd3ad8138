/*
 * Seeds three contacts whose custom ringtone is "old", lets the app ask for the contact chooser
 * with a ringtone URI, and checks what the chooser lists, how its search box narrows the list, and
 * that a tap gives only the tapped contact the new ringtone. The contacts go in through the main
 * activity's content resolver, so they must exist before Host.follow starts the chooser and it
 * queries them.
 */
package by.fenteto.ringtonecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.widget.EditText;
import android.widget.ListView;

import by.fenteto.ringtonecreator.main.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The contact chooser that gives one contact a ringtone. */
@RunWith(RobolectricTestRunner.class)
public class ChooseContactTest {

    /**
     * STARRED 1 marks a favourite, and every contact starts with the ringtone "old" so the last
     * query can tell which row changed.
     */
    private static void addContact(Activity activity, String name, int starred) {
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
        values.put(Contacts.STARRED, starred);
        values.put(Contacts.CUSTOM_RINGTONE, "old");
        activity.getContentResolver().insert(Contacts.CONTENT_URI, values);
    }

    @Test
    public void listsFiltersAndGivesTheChosenContactTheRingtone() throws Exception {
        MainActivity main = Host.start();
        addContact(main, "Anna Smith", 1);
        addContact(main, "Bob Stone", 0);
        addContact(main, "Hanna Lee", 0);
        Uri ringtone = Uri.parse(Host.storage + "/ringtonecreator/Tune - Ann.mp3");
        Setter.assignToSpecificCaller(main, ringtone);
        Activity chooser = Host.follow(main);
        assertTrue(chooser instanceof ChooseContactActivity);
        String screen = Host.screen(chooser);
        // The screen text shows the ★ line before the names, each name followed by its current
        // ringtone.
        assertTrue(screen, screen.contains("\u2605\nAnna Smith\nold\nBob Stone\nold\nHanna Lee\nold\n"));

        ((EditText) chooser.findViewById(R.id.search_filter)).setText("nna");
        // Lets the main looper run 100 ms so the typed filter reaches the list before the screen
        // is read again.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        screen = Host.screen(chooser);
        assertTrue(screen, screen.contains("Anna Smith") && screen.contains("Hanna Lee"));
        assertFalse(screen, screen.contains("Bob Stone"));

        ListView list = chooser.findViewById(android.R.id.list);
        // With "nna" typed, only Anna Smith and Hanna Lee are left, in that order, so position 1
        // is Hanna Lee.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals("Ringtone assigned to Hanna Lee", ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isFinishing());
        Cursor c = main.getContentResolver().query(Contacts.CONTENT_URI,
                new String[] { Contacts.DISPLAY_NAME, Contacts.CUSTOM_RINGTONE }, null, null, Contacts.DISPLAY_NAME);
        // The query sorts by name (Anna, Bob, Hanna), so only the third row, Hanna Lee, should
        // hold the new URI.
        String[] expected = { "old", "old", ringtone.toString() };
        for (int i = 0; c.moveToNext(); i++) {
            assertEquals(c.getString(0), expected[i], c.getString(1));
        }
    }
}
