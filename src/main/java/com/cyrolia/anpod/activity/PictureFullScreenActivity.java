/*
 * Loads the image at the url extra into a zoomable view. Once AndroidAnnotations has injected the
 * extra and the view, showImage wraps the view in a PhotoViewAttacher and has Picasso load the url
 * into it, refreshing the attacher when the bitmap arrives. onDestroy releases the attacher.
 */
package com.cyrolia.anpod.activity;

import android.app.Activity;
import android.widget.ImageView;

import com.cyrolia.anpod.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows the image at url full screen, zoomable.
 */
@EActivity(R.layout.activity_fullscreen)
public class PictureFullScreenActivity extends Activity {

    @Extra("url") String url;
    @ViewById(R.id.picture) ImageView pictureView;

    private PhotoViewAttacher attacher;

    @AfterViews
    void showImage() {
        // Attached before the load starts, so the success callback only has to resize the zoom
        // bounds to the new drawable.
        attacher = new PhotoViewAttacher(pictureView);
        Picasso.with(this).load(url).into(pictureView, new Callback() {
            @Override
            public void onSuccess() {
                // Zoom and pan fit the new image.
                attacher.update();
            }

            @Override
            public void onError() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The attacher is set only in showImage, so it is null if the activity is destroyed before
        // its views were injected.
        if (attacher != null) attacher.cleanup();
    }
}
