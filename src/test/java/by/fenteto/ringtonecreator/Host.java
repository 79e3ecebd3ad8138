package by.fenteto.ringtonecreator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import by.fenteto.ringtonecreator.activities.SplashActivity;
import by.fenteto.ringtonecreator.ads.AdmobActivity;
import by.fenteto.ringtonecreator.main.MainActivity;
import by.fenteto.ringtonecreator.soundfile.CheapSoundFile;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.ContactsProvider;
import standin.MediaStoreProvider;
import standin.StartupNagServer;

/**
 * The host's part of a run, which the device and its launcher do for the app: storage mounted at
 * storage/emulated/0 as on today's devices, the stand-ins of stubs/ registered and serving, a media
 * player that knows each file's length, a fresh process, and the screens started as the app asks
 * for them.
 */
public final class Host {
    public static File storage;
    private static final String SERVER = "startup.message.server";
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    /** Starts the app from its launcher screen, touches the splash, and returns the main menu. */
    public static MainActivity start() throws Exception {
        prepare();
        return launch();
    }

    /** The launcher's part alone: the main menu, once it has fetched its startup message. */
    public static MainActivity launch() throws InterruptedException {
        MainActivity main = open();
        waitFor(() -> !fetching());
        return main;
    }

    /** The splash started, touched, and the main menu it asks for, as soon as it shows. */
    public static MainActivity open() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        long now = SystemClock.uptimeMillis();
        splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 300, 0));
        return (MainActivity) follow(splash);
    }

    /** Whether the main menu's thread that fetches the startup message still runs. */
    public static boolean fetching() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().startsWith(MainActivity.class.getName() + "$")) {
                return true;
            }
        }
        return false;
    }

    public static void prepare() throws IOException {
        CONTROLLERS.clear();
        ReflectionHelpers.setStaticField(MainActivity.class, "wasStartupMessageShowed", false);
        ReflectionHelpers.setStaticField(AdmobActivity.class, "initialized", false);
        ReflectionHelpers.setStaticField(AdmobActivity.class, "mAdmobLinearLayout", null);
        storage = new File(Files.createTempDirectory("device").toFile(), "storage/emulated/0");
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        serve(StartupNagServer.MESSAGE);
    }

    /**
     * Serves the startup message from the file, or stops serving it for null. The server is kept
     * in the system properties, which all of Robolectric's sandboxes share, as the port is.
     */
    public static void serve(File message) throws IOException {
        HttpServer server = (HttpServer) System.getProperties().remove(SERVER);
        if (server != null) {
            server.stop(0);
        }
        if (message != null) {
            System.getProperties().put(SERVER, StartupNagServer.start(message));
        }
    }

    /** The player knows a file's length as CheapSoundFile reads it; other sources have none. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        try {
            CheapSoundFile file = CheapSoundFile.create(path, null);
            if (file != null) {
                return new ShadowMediaPlayer.MediaInfo((int) ((long) file.getNumFrames()
                        * file.getSamplesPerFrame() * 1000 / file.getSampleRate()), 0);
            }
        } catch (IOException e) {
            // not a sound file
        }
        return new ShadowMediaPlayer.MediaInfo(0, 0);
    }

    /** Puts a song into the media store, as the device's media scanner does for a file. */
    public static Uri scan(Context context, Uri volume, File file, String title, String artist, String album) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        return context.getContentResolver().insert(volume, values);
    }

    /** Starts the screen that the activity asked for last, with its intent. */
    public static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity leaves the screen for good, as after Back. */
    public static void destroy(Activity activity) {
        CONTROLLERS.remove(activity).pause().stop().destroy();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen as its user sees it: the title, the texts and buttons shown, and a dialog. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getTitle() + " ("
                + activity.getClass().getSimpleName() + ")\n");
        describe(activity.getWindow().getDecorView(), out);
        Dialog dialog = dialog(activity);
        if (dialog != null) {
            out.append("-- dialog\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    /** The dialog that the activity shows on top, or null. */
    public static Dialog dialog(Activity activity) {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && context != activity) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == activity) {
                top = dialog;
            }
        }
        return top;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE...) of the activity's top dialog. */
    public static void answer(Activity activity, int button) {
        ((AlertDialog) dialog(activity)).getButton(button).performClick();
        idle();
    }

    /** Lets the app's threads and the main looper run until the condition holds, 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** The display draws the activity's window once, as it does each frame. */
    public static void draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888)));
        idle();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ImageButton) {
            out.append("[").append(view.getResources().getResourceEntryName(view.getId())).append("]\n");
        } else if (view instanceof Button) {
            out.append("[").append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append("\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
