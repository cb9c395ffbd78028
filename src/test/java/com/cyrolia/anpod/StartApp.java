package com.cyrolia.anpod;

import android.widget.GridView;

import com.cyrolia.anpod.activity.PicturesActivity_;
import com.cyrolia.anpod.model.Picture;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (README: mvn -q test -Dtest=StartApp): the gallery server, then
 * PicturesActivity_ as Android's launcher would, running the services it starts, and prints the
 * titles its grid shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startGallery();
        PicturesActivity_ activity = Robolectric.setupActivity(PicturesActivity_.class);
        Host.runServices();
        final GridView grid = (GridView) activity.findViewById(R.id.picture_grid);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getCount() > 0;
            }
        });
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println(((Picture) grid.getItemAtPosition(i)).title);
        }
    }
}
