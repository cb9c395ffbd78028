package com.cyrolia.anpod;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyrolia.anpod.model.PictureService_;

import galleryserver.GalleryServer;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part under Robolectric: the gallery server in stubs/ answers for the app's fixed
 * hosts, and the services the app starts are run as Android would run them.
 */
public final class Host {
    private static GalleryServer server;

    public static void startGallery() throws IOException {
        if (server == null) server = GalleryServer.start();
        server.useAsProxy();
    }

    /** Runs every PictureService_ intent the app has started, and those they start, in turn. */
    public static void runServices() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            final PictureService_ service = Robolectric.buildService(PictureService_.class, intent)
                    .create().startCommand(0, 1).get();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return shadowOf(service).isStoppedBySelf();
                }
            });
        }
    }

    /** Lets the main looper and the app's threads run until done holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
