/*
 * Robolectric tests of the home-screen widgets. Each widget kind is placed through
 * ShadowAppWidgetManager, then pictures are stored, the kind's static updateAll runs and queued
 * broadcasts are delivered. The rendered view is then checked for the newest picture's title, a
 * bitmap 1024 pixels wide, and a click that opens PictureDetailActivity_. The stack service's
 * factory is tested on its own for ordering and for dropping the stored row with a null last
 * argument. The host method runs before every test and sets app and widgets, which the helpers
 * share.
 */
package com.cyrolia.anpod;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.cyrolia.anpod.activity.PictureDetailActivity_;
import com.cyrolia.anpod.model.Picture;
import com.cyrolia.anpod.widget.ImageOnlyWidgetProvider;
import com.cyrolia.anpod.widget.ImageWidgetProvider;
import com.cyrolia.anpod.widget.StackWidgetService;
import com.cyrolia.anpod.widget.WidgetProvider;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Set again before every test, since each Robolectric test gets a new Application.
     */
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void host() throws Exception {
        Host.startGallery();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each test starts with no receivers registered on the application's shadow.
        shadowOf(app).clearRegisteredReceivers();
    }

    /**
     * Three rows are stored. The largest timestamp, 1402531300, has a null last argument, yet the
     * assertions expect 1402531200 as the newest and a stack of two, so that row must be left out.
     */
    private static void storePictures() {
        PicturesActivityTest.store(1402444800, "The Ring Nebula", "rNg11Bm");
        PicturesActivityTest.store(1402531200, "The Horsehead Nebula", "hH12sEq");
        PicturesActivityTest.store(1402531300, "A video day", null);
    }

    /** Places a widget with nothing stored, then stores pictures and updates its kind. */
    private View placeAndUpdate(Class<? extends AppWidgetProvider> kind, int layout) throws Exception {
        // The widget is created before anything is stored, so any update this triggers sees an
        // empty store.
        int id = widgets.createWidget(kind, layout);
        storePictures();
        // Each kind must declare a public static updateAll(Context): getMethod finds only public
        // methods, and invoke with a null target requires a static one.
        kind.getMethod("updateAll", Context.class).invoke(null, app);
        // The view is read after Host.deliverBroadcasts so that broadcasts queued by updateAll
        // have been handled.
        Host.deliverBroadcasts();
        return widgets.getViewFor(id);
    }

    private void assertOpensNewestDetail(View widget) {
        // The click must start PictureDetailActivity_ with a "picture" parcelable whose timestamp
        // is 1402531200, the Horsehead Nebula row.
        widget.findViewById(R.id.container).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PictureDetailActivity_.class.getName(), started.getComponent().getClassName());
        assertEquals(1402531200, started.<Picture>getParcelableExtra("picture").timestamp);
    }

    private static void assertShowsHugeThumbnail(final View widget) throws Exception {
        // Polls because the bitmap may arrive later than the text. The check passes only when the
        // drawable is a BitmapDrawable exactly 1024 pixels wide.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ImageView image = (ImageView) widget.findViewById(R.id.picture_image);
                return image.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 1024;
            }
        });
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void plainWidgetShowsNewestPictureAsText() throws Exception {
        View widget = placeAndUpdate(WidgetProvider.class, R.layout.widget);
        assertEquals("The Horsehead Nebula", text(widget, R.id.picture_title));
        assertOpensNewestDetail(widget);
    }

    @Test
    public void imageWidgetShowsNewestPicture() throws Exception {
        View widget = placeAndUpdate(ImageWidgetProvider.class, R.layout.image_widget);
        assertEquals("The Horsehead Nebula", text(widget, R.id.picture_title));
        assertShowsHugeThumbnail(widget);
        assertOpensNewestDetail(widget);
    }

    @Test
    public void imageOnlyWidgetShowsNewestPicture() throws Exception {
        View widget = placeAndUpdate(ImageOnlyWidgetProvider.class, R.layout.image_only_widget);
        assertShowsHugeThumbnail(widget);
        assertOpensNewestDetail(widget);
    }

    @Test
    public void withNothingStoredAWidgetIsLeftAsItWas() throws Exception {
        int id = widgets.createWidget(ImageWidgetProvider.class, R.layout.image_widget);
        ImageWidgetProvider.updateAll(app);
        Host.deliverBroadcasts();
        // Nothing was stored before or after updateAll, so the title must still be empty.
        assertEquals("", text(widgets.getViewFor(id), R.id.picture_title));
    }

    @Test
    public void stackListsPicturesNewestFirst() throws Exception {
        storePictures();
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(
                StackWidgetService.class).create().get().onGetViewFactory(new Intent());
        // onDataSetChanged loads the rows before getCount is read. The count must be 2 of the 3
        // stored rows.
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        final RemoteViews[] items = new RemoteViews[2];
        // The host asks for items off the main thread.
        Thread binder = new Thread() {
            public void run() {
                items[0] = factory.getViewAt(0);
                items[1] = factory.getViewAt(1);
            }
        };
        binder.start();
        // join waits until both getViewAt calls have filled items, so the array is read only after
        // the thread ends.
        binder.join();
        // Each RemoteViews is applied into a throwaway FrameLayout to get a real view to read.
        // Newest first puts Horsehead (1402531200) at position 0 and Ring (1402444800) at 1.
        assertEquals("The Horsehead Nebula", text(items[0].apply(app, new FrameLayout(app)), R.id.picture_title));
        assertEquals("The Ring Nebula", text(items[1].apply(app, new FrameLayout(app)), R.id.picture_title));
    }
}
