package com.cyrolia.anpod;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.cyrolia.anpod.model.PictureService_;
import com.squareup.picasso.Picasso;

import galleryserver.GalleryServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part under Robolectric: the gallery server in stubs/ answers for the app's fixed
 * hosts, and the services the app starts are run as Android would run them.
 */
public final class Host {
    private static GalleryServer server;

    /**
     * Also gives each test a new Picasso, as a new app process would have: Robolectric resets the
     * loopers between tests, which loses the requests the old one had in flight, and a later load
     * of the same image would join such a request and wait forever. The old one is dropped, not
     * shut down: its shutdown unregisters a receiver from an application that is gone.
     */
    public static void startGallery() throws Exception {
        if (server == null) server = GalleryServer.start();
        server.useAsProxy();
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Offline, as far as the app can tell: its hosts' proxy is a port that nothing listens on. */
    public static void galleryUnreachable() throws IOException {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
    }

    /** Runs every PictureService_ intent the app has started, and those they start, in turn. */
    public static void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(intent);
        }
    }

    /** Creates PictureService_ and hands it the intent, as Android would, until it stops. */
    public static void runService(Intent intent) throws Exception {
        final PictureService_ service = Robolectric.buildService(PictureService_.class, intent)
                .create().startCommand(0, 1).get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }

    /**
     * Delivers each broadcast the app sent to the receiver it names, as Android does; tests that
     * use it first clear Robolectric's receivers, which take an explicit broadcast to every
     * receiver whose filter matches its action.
     */
    public static void deliverBroadcasts() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent : application.getBroadcastIntents()) {
            if (intent.getComponent() != null) {
                ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
                        .newInstance()).onReceive(RuntimeEnvironment.getApplication(), intent);
            }
        }
        application.clearBroadcastIntents();
    }

    /**
     * Lets the main looper and the app's threads run until done holds (at most 20 s). The clock
     * moves with real time, so delayed messages (Picasso's batches, posted runnables) come due.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * The device's wallpaper, for tests that set it: Robolectric's own WallpaperManager shadow
     * names a class that SDK 35 lacks and can't load.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        public static Bitmap bitmap;
        static int desiredWidth, desiredHeight;

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            Wallpaper.bitmap = bitmap;
        }

        @Implementation
        protected void suggestDesiredDimensions(int width, int height) {
            desiredWidth = width;
            desiredHeight = height;
        }

        @Implementation
        protected int getDesiredMinimumWidth() {
            return desiredWidth;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return desiredHeight;
        }
    }
}
