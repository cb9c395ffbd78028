/*
 * Runs PictureService_ under Robolectric against the gallery server, with Host.runService and
 * runServices starting services as Android would. Tests set the two preferences through settings
 * and start a fetch: from the alarm PicturesActivity_ schedules, from PictureService.updateLatest,
 * or from a raw GET_BEFORE intent. They then check the stored rows, Host.Wallpaper.bitmap, the
 * saved file, and the broadcasts or ResultReceiver codes. The last test calls RestClient_ directly
 * to pin the server answers that the other tests rely on.
 */
package com.cyrolia.anpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.activeandroid.query.Select;
import com.cyrolia.anpod.activity.PicturesActivity_;
import com.cyrolia.anpod.model.Picture;
import com.cyrolia.anpod.model.PictureService;
import com.cyrolia.anpod.model.PictureService_;
import com.cyrolia.anpod.rest.RestClient_;
import com.cyrolia.anpod.util.Extras;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Wallpaper.class)
public class PictureServiceTest {
    private Application app;
    /**
     * The file a save writes for the newest picture; it must exist only when the SD card setting
     * is on.
     */
    private final File saved = new File(Environment.getExternalStorageDirectory(),
            "APOD/The+Horsehead+Nebula.jpg");

    @Before
    public void device() throws Exception {
        Host.startGallery();
        Host.Wallpaper.bitmap = null;
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void settings(boolean sdCard, boolean wallpaper) {
        // commit writes synchronously, so the service reads the new values when it next runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_sd_card_key), sdCard)
                .putBoolean(app.getString(R.string.pref_scheduled_set_key), wallpaper).commit();
    }

    private int stored() {
        return new Select().from(Picture.class).execute().size();
    }

    @Test
    public void openingSchedulesOneDailyFetchThatStoresAndSetsWallpaper() throws Exception {
        // Opening the grid twice must still leave one alarm: a second schedule replaces the first
        // instead of adding another.
        Robolectric.setupActivity(PicturesActivity_.class);
        Robolectric.setupActivity(PicturesActivity_.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The alarm's saved intent is run below, as Android would run it when the alarm fires.
        Intent fetch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PictureService_.class.getName(), fetch.getComponent().getClassName());
        assertEquals("com.cyrolia.anpod.GET_RECENT", fetch.getAction());

        settings(false, true);
        Host.runService(fetch);
        // The newest page gives 5 rows. Only the wallpaper setting is on, so a bitmap is set and
        // no file is written.
        assertEquals(5, stored());
        assertEquals(1024, Host.Wallpaper.bitmap.getWidth());
        assertFalse(saved.exists());
    }

    @Test
    public void afterAFetchTheSettingsDecideAndEveryWidgetKindIsTold() throws Exception {
        settings(false, false);
        PictureService.updateLatest(app);
        Host.runServices();
        assertEquals(5, stored());
        assertNull(Host.Wallpaper.bitmap);
        assertFalse(saved.exists());
        // Collects the distinct receivers named by explicit broadcasts; four different ones must
        // have been told.
        Set<String> told = new HashSet<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null) told.add(intent.getComponent().getShortClassName());
        }
        assertEquals(4, told.size());

        // The second fetch returns the same page: the count stays at 5, so nothing is stored
        // twice, and the file is now written while the wallpaper stays unset.
        settings(true, false);
        PictureService.updateLatest(app);
        Host.runServices();
        assertEquals(5, stored());
        assertTrue(saved.length() > 0);
        assertNull(Host.Wallpaper.bitmap);
    }

    @Test
    public void withNoNetworkNothingIsFetchedOrTold() throws Exception {
        // A null active network means offline: no rows are stored and the receiver is never
        // called.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        final boolean[] told = {false};
        PictureService.updateLatest(app, new ResultReceiver(new Handler()) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                told[0] = true;
            }
        });
        Host.runServices();
        assertEquals(0, stored());
        assertFalse(told[0]);
    }

    @Test
    public void anUnreachableGalleryEndsTheRefreshAsFailed() throws Exception {
        // The proxy now points at a closed port, so every request fails and the receiver must get
        // FAILURE.
        Host.galleryUnreachable();
        final int[] told = {-1};
        PictureService.updateLatest(app, new ResultReceiver(new Handler()) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                told[0] = resultCode;
            }
        });
        Host.runServices();
        // The ResultReceiver's Handler was created on the main thread, so its result arrives only
        // when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Extras.FAILURE, told[0]);
        assertNotEquals(Extras.SUCCESS, told[0]);
    }

    @Test
    public void anEmptyFirstPageSavesAndSetsNothing() throws Exception {
        settings(true, true);
        // Timestamp 1 asks for pictures before the gallery's first, an empty page, so nothing is
        // stored or set even with both settings on.
        Host.runService(new Intent(app, PictureService_.class)
                .setAction("com.cyrolia.anpod.GET_BEFORE").putExtra("timestamp", 1L));
        assertEquals(0, stored());
        assertNull(Host.Wallpaper.bitmap);
    }

    @Test
    public void restClientCallsMapTheGalleryServersAnswers() {
        // These answers fix the pages the other tests count on; after the newest timestamp,
        // 1402531200, the page is empty, and a single picture keeps the HTML in its explanation.
        RestClient_ client = new RestClient_(app);
        assertEquals("The Horsehead Nebula", client.pictures().pictures.get(0).title);
        assertEquals("The Crab Nebula Pulsar", client.before(1402185600).pictures.get(0).title);
        assertEquals("Jupiter and the Great Red Spot", client.after(1401753600).pictures.get(0).title);
        assertEquals(0, client.after(1402531200).pictures.size());
        assertEquals("M31: The Andromeda Galaxy", client.search("m 31").pictures.get(0).title);
        Picture m31 = client.picture(1401753600);
        assertEquals("aNd31Gx", m31.imgurId);
        assertTrue(m31.explanation.contains("<a href="));
    }
}
