/*
 * Robolectric tests of picture search. A query submitted in the browsing screen's SearchView must
 * start SearchPicturesActivity_ with an ACTION_SEARCH intent. That activity, built from such an
 * intent, must show the matching titles, or its no-results view, or fresh results after a later
 * intent. Each test calls Host.startGallery first, then builds the intent with search, waits for
 * loading to settle with waitForStatus, and reads the grid with titles, in that order. One test
 * also installs a SearchManager shadow that reads the searchable configuration from the manifest.
 */
package com.cyrolia.anpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.GridView;

import com.cyrolia.anpod.activity.PicturesActivity_;
import com.cyrolia.anpod.activity.SearchPicturesActivity_;
import com.cyrolia.anpod.activity.SettingsActivity_;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void gallery() throws Exception {
        Host.startGallery();
    }

    /**
     * The search screen reads this intent: action ACTION_SEARCH, with the query stored under
     * SearchManager.QUERY, whose key is the "query" extra checked in the first test.
     */
    static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    /**
     * Blocks through Host.waitFor until loading has settled: the check passes once progress is no
     * longer visible or the grid is visible, so it returns for a no-results screen as well as for
     * a results screen.
     */
    static void waitForStatus(final SearchPicturesActivity_ activity) throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE
                        || activity.findViewById(R.id.picture_grid).getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Ends every grid title with ';', so one match gives "M31: The Andromeda Galaxy;" and an empty
     * grid gives "". Assertions therefore compare the exact titles and their order.
     */
    static String titles(SearchPicturesActivity_ activity) {
        GridView grid = (GridView) activity.findViewById(R.id.picture_grid);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++) {
            titles.append(PicturesActivityTest.title(grid, i)).append(';');
        }
        return titles.toString();
    }

    /** Android's search service: the searchable that the manifest names for a component. */
    @Implements(SearchManager.class)
    public static class ShadowSearchService {
        /**
         * Reads the component's android.app.default_searchable meta-data and appends it to the
         * package name, so the value is read relative to the package. It then loads that
         * activity's meta-data and passes it to the static SearchableInfo.getActivityMetaData,
         * called by reflection. Any lookup or reflection failure leaves the shadow as an
         * exception.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            PackageManager pm = context.getPackageManager();
            String name = pm.getActivityInfo(component, PackageManager.GET_META_DATA)
                    .metaData.getString("android.app.default_searchable");
            ActivityInfo searchable = pm.getActivityInfo(new ComponentName(context,
                    context.getPackageName() + name), PackageManager.GET_META_DATA);
            return (SearchableInfo) SearchableInfo.class.getMethod("getActivityMetaData",
                    Context.class, ActivityInfo.class, int.class).invoke(null, context, searchable, 0);
        }
    }

    @Test
    @Config(shadows = ShadowSearchService.class)
    public void searchViewStartsTheSearchActivityWithTheQuery() {
        PicturesActivity_ activity = Robolectric.setupActivity(PicturesActivity_.class);
        MenuBuilder menu = new MenuBuilder(activity);
        // The options menu is built into a standalone MenuBuilder, so the SearchView action view
        // can be taken straight from the search item.
        activity.onCreateOptionsMenu(menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Passing true submits the query as well as setting it. The activity this starts is then
        // read from the activity's shadow.
        searchView.setQuery("orion", true);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, started.getAction());
        assertEquals(SearchPicturesActivity_.class.getName(), started.getComponent().getClassName());
        assertEquals("orion", started.getStringExtra("query"));
    }

    @Test
    public void showsJustTheMatchesWithAnImgurId() throws Exception {
        SearchPicturesActivity_ activity = Robolectric.buildActivity(SearchPicturesActivity_.class,
                search("ANDROMEDA")).setup().get();
        // Upper-case "ANDROMEDA" must match the title "M31: The Andromeda Galaxy". The one-entry
        // expected string rules out any other row.
        waitForStatus(activity);
        assertEquals("M31: The Andromeda Galaxy;", titles(activity));
    }

    @Test
    public void noMatchOrNoServerShowsNoResults() throws Exception {
        // Two rounds run here: "quasar" with the gallery running, then "orion" after
        // Host.galleryUnreachable. Both must end with no_results visible and both the grid and
        // progress GONE.
        for (String query : new String[] {"quasar", "orion"}) {
            if (query.equals("orion")) Host.galleryUnreachable();
            SearchPicturesActivity_ activity = Robolectric.buildActivity(
                    SearchPicturesActivity_.class, search(query)).setup().get();
            waitForStatus(activity);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.no_results).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.picture_grid).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        }
    }

    @Test
    public void aNewQueryReplacesTheResults() throws Exception {
        // One controller keeps one activity instance, so newIntent hands "orion" to the same
        // screen. The second exact-string check shows the galaxy titles were replaced, not added
        // to.
        ActivityController<SearchPicturesActivity_> controller = Robolectric.buildActivity(
                SearchPicturesActivity_.class, search("galaxy")).setup();
        waitForStatus(controller.get());
        assertEquals("The Whirlpool Galaxy M51;M31: The Andromeda Galaxy;", titles(controller.get()));
        controller.newIntent(search("orion"));
        waitForStatus(controller.get());
        assertEquals("The Horsehead Nebula;The Orion Nebula in Infrared;", titles(controller.get()));
    }

    @Test
    public void settingsOpenFromBothScreensAndTurnOnASetting() {
        // The settings menu item must open SettingsActivity_ both from the browsing screen and
        // from a search screen built with the query "m 31".
        for (android.app.Activity activity : new android.app.Activity[] {
                Robolectric.setupActivity(PicturesActivity_.class),
                Robolectric.buildActivity(SearchPicturesActivity_.class, search("m 31")).setup().get()}) {
            shadowOf(activity).clickMenuItem(R.id.settings);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(SettingsActivity_.class.getName(), started.getComponent().getClassName());
        }
        SettingsActivity_ settings = Robolectric.setupActivity(SettingsActivity_.class);
        String key = settings.getString(R.string.pref_sd_card_key);
        // Clicking list position 0 must store true under pref_sd_card_key. Because getBoolean
        // defaults to false, a key that was never written fails the assertion.
        settings.getListView().performItemClick(null, 0, 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(key, false));
    }
}
