package com.cyrolia.anpod;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import com.cyrolia.anpod.activity.PicturesActivity_;
import com.cyrolia.anpod.model.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PicturesActivityTest {

    static Picture picture(long timestamp, String title, String imgurId) {
        Picture picture = new Picture();
        picture.timestamp = timestamp;
        picture.title = title;
        picture.imgurId = imgurId;
        picture.save();
        return picture;
    }

    @Test
    public void gridShowsStoredPicturesNewestFirst() throws Exception {
        picture(1000, "Older", "old1234");
        picture(2000, "Newer", "new1234");
        PicturesActivity_ activity = Robolectric.setupActivity(PicturesActivity_.class);
        GridView grid = (GridView) activity.findViewById(R.id.picture_grid);
        for (int i = 0; i < 50 && grid.getCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, grid.getCount());
        assertEquals("Newer", ((Picture) grid.getItemAtPosition(0)).title);
        assertEquals("Older", ((Picture) grid.getItemAtPosition(1)).title);
    }
}
