package by.fenteto.ringtonecreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app as its user does, from its splash screen, and prints the screen that
 * it shows then, the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        System.out.println(Host.screen(Host.start()));
    }
}
