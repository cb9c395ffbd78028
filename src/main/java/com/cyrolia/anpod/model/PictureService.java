/*
 * Fetches picture pages from the REST client on a background intent service and saves each page in
 * one database transaction. The static helpers choose the request from the database: newer
 * pictures after the newest stored one, or older ones before the oldest. GET_AFTER pages keep
 * chaining through updateLatest until a page is empty. After fetching, the newest picture may be
 * saved to storage or set as the wallpaper, depending on preferences, and the widgets are
 * refreshed.
 */
package com.cyrolia.anpod.model;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.cyrolia.anpod.R;
import com.cyrolia.anpod.rest.RestClient;
import com.cyrolia.anpod.util.Extras;
import com.cyrolia.anpod.util.Utils;
import com.cyrolia.anpod.widget.ImageOnlyWidgetProvider;
import com.cyrolia.anpod.widget.ImageWidgetProvider;
import com.cyrolia.anpod.widget.StackWidgetProvider;
import com.cyrolia.anpod.widget.WidgetProvider;

import java.io.IOException;
import java.util.List;

import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.web.client.RestClientException;

@EService
public class PictureService extends IntentService {
    /**
     * Intent actions matched in onHandleIntent. The static helpers below send intents with these
     * same strings, addressed to PictureService_.
     */
    static final String GET_RECENT = "com.cyrolia.anpod.GET_RECENT";

    static final String GET_BEFORE = "com.cyrolia.anpod.GET_BEFORE";

    static final String GET_AFTER = "com.cyrolia.anpod.GET_AFTER";

    @RestService
    RestClient restClient;

    public PictureService() {
        super("PictureService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a connection nothing is fetched, no result is sent and the widgets are left
        // unchanged.
        if (Utils.isNetworkConnected(this)) {
            List<Picture> pictures;
            // The extra holds a ResultReceiver. Extras.SUCCESS with a null bundle tells the caller
            // the request is done, Extras.FAILURE that it failed.
            ResultReceiver receiver =
                    intent.getParcelableExtra("receiver");
            try {
                if (GET_RECENT.equals(intent.getAction())) {
                    // The page's own save result is not checked here. Widgets and receiver are
                    // updated either way.
                    pictures = restClient.pictures().pictures;
                    saveAll(pictures);
                    updateWidgetsAndWallpaper();
                    if (receiver != null) receiver.send(Extras.SUCCESS, null);
                } else if (GET_BEFORE.equals(intent.getAction())) {
                    final long timestamp = intent
                            .getLongExtra("timestamp",
                                    System.currentTimeMillis());
                    pictures = restClient.before(timestamp).pictures;
                    saveAll(pictures);
                    updateWidgetsAndWallpaper();
                    if (receiver != null) receiver.send(Extras.SUCCESS, null);
                } else if (GET_AFTER.equals(intent.getAction())) {
                    final long timestamp = intent
                            .getLongExtra("timestamp",
                                    System.currentTimeMillis());
                    pictures = restClient.after(timestamp).pictures;
                    boolean saved = saveAll(pictures);

                    // A non-empty page that was saved makes updateLatest queue another GET_AFTER
                    // from the newest stored picture, handing on the receiver. Paging repeats until
                    // a page comes back empty or fails to save, and only then are wallpaper and all
                    // widgets refreshed and the receiver told.
                    if (saved && pictures.size() > 0) {
                        updateLatest(getApplicationContext(), receiver);
                    } else {
                        updateWidgetsAndWallpaper();
                        if (receiver != null) receiver.send(Extras.SUCCESS, null);
                    }
                }
            } catch (RestClientException e) {
                // The server failed or could not be reached: the caller is told it failed.
                if (receiver != null) receiver.send(Extras.FAILURE, null);
            }

            // Runs after every handled intent, failed ones included, so these two widget kinds
            // redraw from whatever the database now holds.
            WidgetProvider.updateAll(this);
            StackWidgetProvider.updateAll(this);
        }
    }

    /**
     * Acts on the newest stored picture, if any. Both SD saving and scheduled wallpaper default to
     * off.
     */
    private void updateWidgetsAndWallpaper() {
        // Descending timestamp order makes the single result the newest stored picture, or null
        // when the table is empty.
        Picture pic = new Select().from(Picture.class)
                .orderBy("timestamp DESC")
                .executeSingle();

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        final boolean shouldSaveToSD =
                prefs.getBoolean(getResources().getString(
                        R.string.pref_sd_card_key), false);
        final boolean shouldSetWallpaper =
                prefs.getBoolean(getResources().getString(
                        R.string.pref_scheduled_set_key), false);

        // Each step catches its own IOException, so a failed save to storage does not stop the
        // wallpaper step or the widget updates.
        if (shouldSaveToSD && pic != null) {
            try {
                pic.saveImage(getApplicationContext());
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        if (shouldSetWallpaper && pic != null) {
            try {
                pic.setAsWallpaper(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        WidgetProvider.updateAll(this);
        StackWidgetProvider.updateAll(this);
        ImageWidgetProvider.updateAll(this);
        ImageOnlyWidgetProvider.updateAll(this);
    }

    public static void updateLatest(Context context) {
        updateLatest(context, null);
    }

    public static void updateLatest(Context context, ResultReceiver receiver) {
        Picture pic = new Select().from(Picture.class)
                .orderBy("timestamp DESC")
                .executeSingle();
        // An empty table starts from the current time in seconds, with GET_BEFORE to fetch the
        // first page. Otherwise GET_AFTER starts from the newest stored timestamp. A null receiver
        // is allowed; the service then skips all replies.
        if (pic == null) {
            // Initial update
            final long timestamp = System.currentTimeMillis() / 1000;
            Intent intent = new Intent(context, PictureService_.class);
            intent.setAction(PictureService.GET_BEFORE);
            intent.putExtra("timestamp", timestamp);
            intent.putExtra("receiver", receiver);
            context.startService(intent);
        } else {
            final long timestamp = pic.timestamp;
            Intent intent = new Intent(context, PictureService_.class);
            intent.setAction(PictureService.GET_AFTER);
            intent.putExtra("timestamp", timestamp);
            intent.putExtra("receiver", receiver);
            context.startService(intent);
        }
    }

    public static void loadMoreBefore(Context context) {
        // Ascending order gives the oldest stored picture, so GET_BEFORE extends the list further
        // back. No receiver is attached, so callers get no reply. An empty table falls back to an
        // initial fetch.
        Picture pic = new Select().from(Picture.class)
                .orderBy("timestamp ASC")
                .executeSingle();
        if (pic == null) {
            updateLatest(context);
        } else {
            final long timestamp = pic.timestamp;
            Intent intent = new Intent(context, PictureService_.class);
            intent.setAction(PictureService.GET_BEFORE);
            intent.putExtra("timestamp", timestamp);
            context.startService(intent);
        }
    }

    /**
     * One transaction for the whole list. If any save throws, success is never marked, so ending
     * the transaction keeps none of the saves. The exception is printed and false returned.
     */
    private static boolean saveAll(List<? extends Model> models) {
        // Wrapping all saves in one transaction lets endTransaction keep or drop the whole page
        // together.
        ActiveAndroid.beginTransaction();
        try {
            for (Model model: models) {
                model.save();
            }
            ActiveAndroid.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
