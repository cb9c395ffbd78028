/*
 * Tests the picture grid under Robolectric. Rows are stored with store and the activity is set up;
 * fetches it starts are run with Host.runServices, and waitForGrid polls until the adapter holds
 * enough items. The cases cover newest-first order and the hiding of rows without an imgurId, the
 * first fetch on an empty database, pull to refresh paging through newer pictures, and loading the
 * older page when a view near the end is bound.
 */
package com.cyrolia.anpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;

import com.activeandroid.query.Select;
import com.cyrolia.anpod.activity.PicturesActivity_;
import com.cyrolia.anpod.model.Picture;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PicturesActivityTest {
    // The gallery server's oldest, its sixth newest and its newest pictures (stubs/server).
    static final long PLEIADES = 1401580800, JUPITER = 1402185600, HORSEHEAD = 1402531200;

    /**
     * Saves straight to the database, so a test decides what the grid finds before the activity
     * opens; a null imgurId gives a row the grid hides.
     */
    static Picture store(long timestamp, String title, String imgurId) {
        Picture picture = new Picture();
        picture.timestamp = timestamp;
        picture.title = title;
        picture.imgurId = imgurId;
        picture.save();
        return picture;
    }

    /**
     * Waits for at least, not exactly, that many items, since a fetch may still be adding more.
     */
    static GridView waitForGrid(PicturesActivity_ activity, final int atLeast) throws Exception {
        final GridView grid = (GridView) activity.findViewById(R.id.picture_grid);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getCount() >= atLeast;
            }
        });
        return grid;
    }

    static String title(GridView grid, int position) {
        return ((Picture) grid.getItemAtPosition(position)).title;
    }

    @Before
    public void gallery() throws Exception {
        Host.startGallery();
    }

    @Test
    public void gridShowsStoredPicturesNewestFirst() throws Exception {
        store(1000, "Older", "old1234");
        store(2000, "Newer", "new1234");
        // Highest timestamp but no imgurId, so only 2 items show: the newer one first, then the
        // older.
        store(3000, "Video day", null);
        GridView grid = waitForGrid(Robolectric.setupActivity(PicturesActivity_.class), 2);
        assertEquals(2, grid.getCount());
        assertEquals("Newer", title(grid, 0));
        assertEquals("Older", title(grid, 1));
    }

    @Test
    public void openingWithEmptyDatabaseFetchesNewestPage() throws Exception {
        PicturesActivity_ activity = Robolectric.setupActivity(PicturesActivity_.class);
        Host.runServices();
        GridView grid = waitForGrid(activity, 4);
        assertEquals("The Horsehead Nebula", title(grid, 0));
        // Positions count only the shown items, so Jupiter is at 3 with the stored video day left
        // out.
        assertEquals("Jupiter and the Great Red Spot", title(grid, 3));
        // The video day of that page is stored, but not shown.
        assertEquals("Time-Lapse: Milky Way over the Dolomites", new Select().from(Picture.class)
                .where("timestamp == ?", 1402272000L).<Picture>executeSingle().title);
    }

    @Test
    public void pullToRefreshPagesThroughNewerPicturesAndStopsSpinner() throws Exception {
        // Only the oldest picture is stored, so the refresh has to page forward through newer
        // pictures up to the newest.
        store(PLEIADES, "The Pleiades Star Cluster", "pL4eD7s");
        PicturesActivity_ activity = Robolectric.setupActivity(PicturesActivity_.class);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        swipe.setRefreshing(true);
        activity.onRefresh();
        Host.runServices();
        GridView grid = waitForGrid(activity, 9);
        assertEquals("The Horsehead Nebula", title(grid, 0));
        assertFalse(swipe.isRefreshing());
        // Fetching the same pages again stores nothing twice.
        assertEquals(12, new Select().from(Picture.class).execute().size());
    }

    @Test
    public void bindingNearTheGridsEndLoadsTheOlderPage() throws Exception {
        store(HORSEHEAD, "The Horsehead Nebula", "hH12sEq");
        store(JUPITER, "Jupiter and the Great Red Spot", "jUp8Rdt");
        // One second after Jupiter, so the grid shows Horsehead, Later, then Jupiter.
        store(JUPITER + 1, "Later", "lAt3r00");
        PicturesActivity_ activity = Robolectric.setupActivity(PicturesActivity_.class);
        GridView grid = waitForGrid(activity, 3);
        // Runs whatever opening started, so the later run covers only the fetch that binding
        // starts.
        Host.runServices();
        // With three items, count minus 3 is position 0, one of the last three; binding it must
        // fetch the page older than Jupiter, which begins with the Crab Nebula Pulsar.
        grid.getAdapter().getView(grid.getCount() - 3, null, grid);
        Host.runServices();
        grid = waitForGrid(activity, 7);
        assertEquals("Jupiter and the Great Red Spot", title(grid, 2));
        assertEquals("The Crab Nebula Pulsar", title(grid, 3));
        assertTrue(grid.getCount() >= 7);
    }
}
