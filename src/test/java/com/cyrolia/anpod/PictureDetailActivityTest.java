/*
 * Drives PictureDetailActivity_ under Robolectric against the gallery server that Host starts.
 * Each test opens the activity on the picture storedPicture saves, then clicks a view or menu
 * item. It polls with Host.waitFor until a bitmap, a toast, the wallpaper or a started activity
 * shows that the background work has finished. The tests cover the shown fields, sharing and the
 * web page, setting the wallpaper, saving to external storage, handing the image to another app,
 * the full-screen view and up navigation.
 */
package com.cyrolia.anpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolia.anpod.activity.PictureDetailActivity_;
import com.cyrolia.anpod.activity.PictureFullScreenActivity_;
import com.cyrolia.anpod.activity.PicturesActivity_;
import com.cyrolia.anpod.model.Picture;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Host.Wallpaper shadow replaces Robolectric's WallpaperManager shadow, so a set wallpaper
 * lands in Host.Wallpaper.bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Wallpaper.class)
public class PictureDetailActivityTest {
    private Picture picture;

    @Before
    public void storedPicture() throws Exception {
        // Runs before anything else, so each test gets the server as proxy and a fresh Picasso.
        Host.startGallery();
        // The field is static and would otherwise carry a bitmap over from an earlier test.
        Host.Wallpaper.bitmap = null;
        // The starting desired size for the wallpaper test; with 480 by 800, a set wallpaper is
        // 1024 wide.
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).suggestDesiredDimensions(480, 800);
        // Mounted storage and both permissions let saving and setting succeed; the save test later
        // makes storage read-only to force its failure.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_WALLPAPER);
        // store saves the row once; the credit and the explanation with an HTML anchor are then
        // added and saved again, so the activity reads all of them.
        picture = PicturesActivityTest.store(1402531200, "The Horsehead Nebula", "hH12sEq");
        picture.credit = "Mara Lindqvist";
        picture.explanation = "A dark cloud in <a href=\"http://example.org/orion\">Orion</a>.";
        picture.save();
    }

    /**
     * setup runs the lifecycle through resume, so the views are injected and their loads started
     * before the test reads them.
     */
    private PictureDetailActivity_ open() {
        return Robolectric.buildActivity(PictureDetailActivity_.class,
                PictureDetailActivity_.intent(RuntimeEnvironment.getApplication())
                        .picture(picture).get()).setup().get();
    }

    /**
     * Polls rather than asserting once, because the toast is shown only after background work
     * returns.
     */
    static void waitForToast(final String text) throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /**
     * Waits until Picasso has put a BitmapDrawable into the view, then returns its bitmap;
     * Host.waitFor fails the test after 20 s.
     */
    static Bitmap waitForBitmap(final ImageView view) throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getDrawable() instanceof BitmapDrawable;
            }
        });
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void showsThePictureThenItsHugeThumbnail() throws Exception {
        PictureDetailActivity_ activity = open();
        assertEquals("The Horsehead Nebula", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Mara Lindqvist", ((TextView) activity.findViewById(R.id.credit)).getText().toString());
        TextView explanation = (TextView) activity.findViewById(R.id.explanation);
        Spanned text = (Spanned) explanation.getText();
        // The anchor must survive as a URLSpan keeping its href, and a movement method must be set
        // so that the link can be tapped.
        assertEquals("http://example.org/orion", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
        assertNotNull(explanation.getMovementMethod());
        final ImageView image = (ImageView) activity.findViewById(R.id.picture);
        // The first image is 640 wide and the spinner is hidden by then; the poll below waits for
        // it to be replaced by the 1024-wide image.
        assertEquals(640, waitForBitmap(image).getWidth());
        assertEquals(View.GONE, activity.findViewById(R.id.picture_progress).getVisibility());
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 1024;
            }
        });
    }

    @Test
    public void shareAndNasaPage() throws Exception {
        PictureDetailActivity_ activity = open();
        // Building the menu creates the ShareActionProvider, which hands its share intent to
        // ActivityChooserModel under the default history file.
        activity.onCreateOptionsMenu(new MenuBuilder(activity));
        // The model class is not public, so its get(context, file) and getIntent methods are
        // reached by reflection.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Intent share = (Intent) model.getMethod("getIntent").invoke(get.invoke(null, activity,
                ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals("text/plain", share.getType());
        assertEquals(picture.getNasaWebsiteURL(), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("The Horsehead Nebula", share.getStringExtra(Intent.EXTRA_TITLE));

        shadowOf(activity).clickMenuItem(R.id.menu_item_nasa);
        // The web-page item starts a chooser wrapping an ACTION_VIEW of the page URL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(picture.getNasaWebsiteURL(), view.getDataString());
    }

    @Test
    public void setAsWallpaperTakesTheImageByTheWallpapersSize() throws Exception {
        PictureDetailActivity_ activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_item_set);
        waitForToast("Wallpaper set!");
        assertEquals(1024, Host.Wallpaper.bitmap.getWidth());

        // After the desired size is raised to 2000 by 1200, the next set uses a 2048-wide image.
        // The poll watches the bitmap's width, because the earlier toast text would already match.
        WallpaperManager.getInstance(activity).suggestDesiredDimensions(2000, 1200);
        shadowOf(activity).clickMenuItem(R.id.menu_item_set);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.Wallpaper.bitmap.getWidth() == 2048;
            }
        });
    }

    @Test
    public void setAsWallpaperSaysWhenTheDownloadFails() throws Exception {
        // An id the gallery server holds no image for, so the download fails and the failure toast
        // must show.
        picture.imgurId = "missing";
        PictureDetailActivity_ activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_item_set);
        waitForToast("Unable to set wallpaper.");
    }

    @Test
    public void saveToSdCardWritesTheFullImageUnderItsTitle() throws Exception {
        PictureDetailActivity_ activity = open();
        // The file name is the title with its spaces turned into plus signs, under APOD on
        // external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "APOD/The+Horsehead+Nebula.jpg");
        shadowOf(activity).clickMenuItem(R.id.save_to_sd_card);
        waitForToast("Saved to " + android.net.Uri.fromFile(file));
        assertTrue(file.length() > 0);

        // Deleting the file first lets the final check prove that the read-only attempt wrote
        // nothing.
        file.delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        shadowOf(activity).clickMenuItem(R.id.save_to_sd_card);
        waitForToast("Unable to save image.");
        assertFalse(file.exists());
    }

    @Test
    public void openWithAnotherAppOffersTheCachedImage() throws Exception {
        // The gallery holds no full image for this id, but its huge thumbnail wHr10Ph.jpg is
        // there (an id of its own in stubs/server), so the fallback is taken.
        picture.imgurId = "wHr10P";
        final PictureDetailActivity_ activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_item_other);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Set image with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/jpeg", attach.getType());
        // The handed-over copy is named by the timestamp and written to the external cache
        // directory; the ACTION_ATTACH_DATA intent points at that path.
        File file = new File(activity.getExternalCacheDir(), "1402531200.jpg");
        assertEquals(file.getAbsolutePath(), attach.getData().getPath());
        assertTrue(file.length() > 0);
    }

    @Test
    public void tappingThePictureShowsItFullScreen() throws Exception {
        PictureDetailActivity_ activity = open();
        // The tap must start the full-screen activity with the full image URL; building that
        // activity from the same intent then shows the 2048-wide image.
        activity.findViewById(R.id.picture).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureFullScreenActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals(picture.getImageURL(), intent.getStringExtra("url"));
        PictureFullScreenActivity_ full = Robolectric.buildActivity(PictureFullScreenActivity_.class,
                intent).setup().get();
        assertEquals(2048, waitForBitmap((ImageView) full.findViewById(R.id.picture)).getWidth());
    }

    @Test
    public void upGoesToTheGrid() {
        PictureDetailActivity_ activity = open();
        // Up is checked through NavUtils, which resolves the declared parent to the grid activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(PicturesActivity_.class.getName(),
                NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }
}
