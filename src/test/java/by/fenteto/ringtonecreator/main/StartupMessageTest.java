/*
 * Checks the startup message that the main menu fetches over HTTP from a local server on
 * StartupNagServer.PORT. It checks that the message shows as a dialog whose two buttons are each
 * counted through the analytics log. A disabled, unreachable or malformed message must leave the
 * menu usable. A second visit to the menu must not fetch again. Evidence comes from two places:
 * the dialogs and started intents seen through Robolectric, and the log entries captured by
 * ShadowLog, which logged() searches.
 */
package by.fenteto.ringtonecreator.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import by.fenteto.ringtonecreator.Host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StartupNagServer;

/** The startup message that the main menu fetches once a process from the maker's server. */
@RunWith(RobolectricTestRunner.class)
public class StartupMessageTest {

    /**
     * True when any captured entry has exactly this tag and contains the text; order and count
     * don't matter, so an entry from an earlier launch in the same test still counts.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals(tag) && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the menu with the default message served and checks that the dialog's title and body
     * are on screen and that showing it was logged as an analytics event, so callers can rely on
     * an open dialog.
     */
    private static MainActivity startWithMessage() throws Exception {
        MainActivity main = Host.start();
        String screen = Host.screen(main);
        assertTrue(screen, screen.contains("Welcome to Ringtone Creator"));
        assertTrue(screen.contains("Make ringtones from your songs and your voice."));
        assertTrue(logged("FlurryAgent", "Total times the Startup Message"));
        return main;
    }

    @Test
    public void okOpensTheMessagesAddress() throws Exception {
        MainActivity main = startWithMessage();
        AlertDialog dialog = (AlertDialog) Host.dialog(main);
        // The OK label stands on the negative button.
        assertEquals("Rate it", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the click's handler run before the started intent is looked for.
        Host.idle();
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The view intent points at the app's own store page, built from its package name.
        assertEquals("http://market.android.com/details?id=by.fenteto.ringtonecreator", browse.getDataString());
        assertTrue(logged("FlurryAgent", "Total times the user clicked OKAY"));
    }

    @Test
    public void cancelClosesTheMessage() throws Exception {
        AlertDialog dialog = (AlertDialog) Host.dialog(startWithMessage());
        assertEquals("No thanks", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button, labelled No thanks, only has to close the dialog and log the
        // choice.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertTrue(logged("FlurryAgent", "Total times the user clicked NO THANKS"));
    }

    @Test
    public void aDisabledMessageIsNotShown() throws Exception {
        File disabled = File.createTempFile("startup", ".json");
        // The copy differs only in the Enabled value; the replace needs the exact spacing
        // "Enabled": "1" in the served file, or nothing changes and the dialog would still show.
        Files.write(disabled.toPath(), new String(Files.readAllBytes(StartupNagServer.MESSAGE.toPath()))
                .replace("\"Enabled\": \"1\"", "\"Enabled\": \"0\"").getBytes());
        Host.prepare();
        Host.serve(disabled);
        // The served file is set before launching, since the fetch happens as the menu starts.
        assertNull(Host.dialog(Host.launch()));
    }

    @Test
    public void theMenuIsUsableWhileTheMessageLoads() throws Exception {
        Host.prepare();
        Host.serve(null);
        CountDownLatch answer = new CountDownLatch(1);
        // Binding the port here only works if nothing else listens on it after serve(null); the
        // handler below holds each request on the latch.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", StartupNagServer.PORT), 0);
        slow.createContext("/", exchange -> {
            try {
                // Waits up to five seconds; on a timeout await returns false and the message is
                // sent anyway, so a stuck test ends instead of hanging.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            byte[] body = Files.readAllBytes(StartupNagServer.MESSAGE.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        try {
            MainActivity main = Host.open();
            // The request is still pending here, yet the menu buttons are drawn and no dialog is
            // up, so the fetch must not block the UI thread.
            assertTrue(Host.screen(main).contains("[btn_mymusic]"));
            assertNull(Host.dialog(main));
            answer.countDown();
            // Release the response, then wait for the fetch to finish before expecting the dialog.
            Host.waitFor(() -> !Host.fetching());
            assertNotNull(Host.dialog(main));
        } finally {
            // Stopping with no delay frees the port for the next test's server.
            slow.stop(0);
        }
    }

    @Test
    public void withTheServerDownOrAPageThatIsNoMessageTheMenuOpensAndTheErrorIsLogged() throws Exception {
        Host.prepare();
        Host.serve(null);
        MainActivity main = Host.launch();
        assertNull(Host.dialog(main));
        assertTrue(Host.screen(main).contains("[btn_mymusic]"));
        // The tag is the class's toString, e.g. "class
        // by.fenteto.ringtonecreator.main.MainActivity".
        assertTrue(logged(MainActivity.class.toString(), "I/O error during request to http://localhost:8642/"));

        // A reachable server that answers with HTML instead of JSON must also leave the menu
        // without a dialog and log a parse error.
        File page = File.createTempFile("startup", ".html");
        Files.write(page.toPath(), "<html><body>Hello</body></html>".getBytes());
        Host.prepare();
        Host.serve(page);
        main = Host.launch();
        assertNull(Host.dialog(main));
        assertTrue(logged(MainActivity.class.toString(), "Incorrect JSON file: http://localhost:8642/"));
    }

    @Test
    public void comingBackToTheMenuDoesNotFetchAgain() throws Exception {
        startWithMessage();
        // A fetch with the server down would log its error.
        Host.serve(null);
        // A fresh activity in the same process; with the server down a fetch would log an I/O
        // error, so the absence of that entry shows the message is fetched once a process.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        Host.waitFor(() -> !Host.fetching());
        assertNull(Host.dialog(again));
        assertFalse(logged(MainActivity.class.toString(), "I/O error"));
    }
}
