/*
 * Robolectric tests that drive the app's screens. Each test either starts the app through
 * Host.start or calls Host.prepare and builds one activity itself. It then clicks buttons, takes
 * the activity that Host.follow returns, and checks the text from Host.screen, the ad view, or the
 * intent that was started.
 */
package by.fenteto.ringtonecreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import by.fenteto.ringtonecreator.activities.HelpActivity;
import by.fenteto.ringtonecreator.activities.SaveReachedLimitActivity;
import by.fenteto.ringtonecreator.activities.SplashActivity;
import by.fenteto.ringtonecreator.main.MainActivity;

import com.admob.android.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The start, the screens that need nothing else, and the checks the splash makes. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Passes only when the first child of the ad layout is an AdView; if the layout has no child,
     * instanceof is false and the assertion fails.
     */
    static void assertAd(Activity activity) {
        assertTrue(((ViewGroup) activity.findViewById(R.id.AdmobLinearLayout)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void startShowsTheMainMenuWithItsFiveButtons() throws Exception {
        MainActivity main = Host.start();
        String screen = Host.screen(main);
        // The screen text lists each button's id name in brackets, for example "[btn_help]". The
        // whole screen is passed as the failure message so it shows what was there instead.
        for (String button : new String[] { "btn_mymusic", "btn_myvoice", "btn_managemyringtones", "btn_help", "btn_more" }) {
            assertTrue(screen, screen.contains("[" + button + "]"));
        }
        assertTrue(screen.contains("Ad banner"));
        assertAd(main);
    }

    @Test
    public void helpShowsTheHelpTextOfConsts() throws Exception {
        MainActivity main = Host.start();
        Host.click(main, R.id.btn_help);
        Activity help = Host.follow(main);
        assertTrue(help instanceof HelpActivity);
        assertTrue(Host.screen(help).contains("The free version saves 3 ringtones."));
        assertAd(help);
        Host.click(help, R.id.backButton);
        assertTrue(help.isFinishing());
    }

    @Test
    public void moreLoadsTheMoreAppsAddressOrSaysToCheckTheConnection() throws Exception {
        MainActivity main = Host.start();
        Host.click(main, R.id.btn_more);
        Activity more = Host.follow(main);
        // Checks the web view's last loaded URL, so the page is not fetched for real.
        assertEquals("http://market.android.com/search?q=ringtone",
                shadowOf((WebView) more.findViewById(R.id.WebView)).getLastLoadedUrl());
        assertAd(more);

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same button has to show the check-your-connection message
        // instead of loading the page. Answering that alert with its positive button must close
        // the activity.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host.click(main, R.id.btn_more);
        more = Host.follow(main);
        assertTrue(Host.screen(more).contains(more.getString(R.string.check_your_connection)));
        Host.answer(more, DialogInterface.BUTTON_POSITIVE);
        assertTrue(more.isFinishing());
    }

    @Test
    public void upgradeOpensTheUpgradeAddress() throws Exception {
        // No app start here; the limit screen is built directly, so the test does not need a real
        // save limit to be reached first.
        Host.prepare();
        Activity limit = Robolectric.buildActivity(SaveReachedLimitActivity.class).setup().get();
        assertAd(limit);
        Host.click(limit, R.id.upgradeButton);
        // The upgrade button must start a VIEW intent whose data is the app's store details page.
        Intent browse = shadowOf(limit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://market.android.com/details?id=by.fenteto.ringtonecreator", browse.getDataString());
    }

    @Test
    public void backOnTheSplashOpensNoMenuLater() throws Exception {
        Host.prepare();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        // Waits three and a half seconds of real time and then runs pending tasks, so any start
        // the splash had scheduled would already have happened; the assertion requires that none
        // did.
        Thread.sleep(3500);
        Host.idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void splashRefusesStorageThatIsMissingReadOnlyOrShared() throws Exception {
        // Each case pairs a storage state with the name of the string resource the splash must
        // show for it.
        String[][] cases = { { Environment.MEDIA_REMOVED, "no_sdcard" },
                { Environment.MEDIA_MOUNTED_READ_ONLY, "sdcard_readonly" }, { Environment.MEDIA_SHARED, "sdcard_shared" } };
        Host.prepare();
        for (String[] c : cases) {
            // The state is set before the splash is built, so the splash sees it from its
            // creation.
            ShadowEnvironment.setExternalStorageState(c[0]);
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Looks the message up by resource name because the case table holds names, not ids.
            int message = splash.getResources().getIdentifier(c[1], "string", splash.getPackageName());
            assertTrue(c[0], Host.screen(splash).contains(splash.getString(message)));
            Host.answer(splash, DialogInterface.BUTTON_POSITIVE);
            assertTrue(splash.isFinishing());
        }
    }
}
