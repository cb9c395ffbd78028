package com.cyrolia.anpod;

import android.widget.GridView;

import com.cyrolia.anpod.activity.PicturesActivity_;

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
        GridView grid = PicturesActivityTest.waitForGrid(activity, 1);
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println(PicturesActivityTest.title(grid, i));
        }
    }
}
