/*
 * Shows one picture's title, credit, HTML explanation and image, and offers actions on it from the
 * menu. setDetails starts a large-thumbnail load into lowTarget, then one second later a bigger
 * load into highTarget, whose arrival cancels the smaller request. Both feed setImage, which sets
 * the image through the zoom attacher that setDetails creates and onDestroy cleans up. Wallpaper
 * and save actions run on a background thread and report through toast, which hops back to the UI
 * thread. openImage downloads the full image, writes it to the external cache and hands it to a
 * chooser, with one fallback to a smaller URL.
 */
package com.cyrolia.anpod.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrolia.anpod.R;
import com.cyrolia.anpod.model.Picture;
import com.cyrolia.anpod.util.ALog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import uk.co.senab.photoview.PhotoViewAttacher;

@EActivity(R.layout.activity_detail)
public class PictureDetailActivity extends ActionBarActivity {

    @Extra("picture") Picture picture;
    @ViewById(R.id.title) TextView title;
    @ViewById(R.id.credit) TextView credit;
    @ViewById(R.id.explanation) TextView explanation;
    @ViewById(R.id.picture_progress) ProgressBar progress;
    @ViewById(R.id.scrollview) ScrollView scrollview;
    @ViewById(R.id.picture) ImageView pictureView;

    private ShareActionProvider shareActionProvider;
    private PhotoViewAttacher attacher;

    private static final int PLUS_ONE_REQUEST_CODE = 0;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_picture_detail, menu);

        /* Set up ShareActionProvider */
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        // The share intent needs picture, so the "picture" extra must be set before the menu is
        // built; it shares the NASA page URL as plain text with the title.
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, picture.getNasaWebsiteURL());
        shareIntent.putExtra(Intent.EXTRA_TITLE, picture.title);
        shareActionProvider.setShareIntent(shareIntent);

        return super.onCreateOptionsMenu(menu);
    }

    @OptionsItem(R.id.menu_item_nasa)
    void goToNasaPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(picture.getNasaWebsiteURL()));
        // Always shows a chooser rather than opening the default viewer directly.
        startActivity(Intent.createChooser(intent, "Open with..."));
    }

    @SuppressLint("InlinedApi")
    @OptionsItem(android.R.id.home)
    void goHome() {
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Runs off the UI thread because setting the wallpaper does I/O; toast can still be called
     * here because it is posted to the UI thread.
     */
    @Background
    @OptionsItem(R.id.menu_item_set)
    void setAsWallpaper() {
        try {
            toast("Setting wallpaper...");
            picture.setAsWallpaper(getApplicationContext());
            toast("Wallpaper set!");
        } catch (IOException e) {
            toast("Unable to set wallpaper.");
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as setAsWallpaper: progress toast, I/O, then a success or failure toast.
     */
    @Background
    @OptionsItem(R.id.save_to_sd_card)
    void saveToSDCard(){
        try {
            toast("Saving to SD Card...");
            picture.saveImage(getApplicationContext());
            // The success message shows the URI that saveImage stored the image at.
            toast("Saved to " + picture.getImageUri().toString());
        } catch (IOException e) {
            toast("Unable to save image.");
            e.printStackTrace();
        }
    }
    
    /**
     * Posted to the UI thread, so the background methods above can show toasts directly.
     */
    @UiThread
    void toast(String message) {
        Toast.makeText(PictureDetailActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    @Click(R.id.picture)
    void goFullscreen() {
        // Opens the full-size image URL, not a thumbnail, in the full-screen viewer.
        PictureFullScreenActivity_.intent(this).url(picture.getImageURL()).start();
    }

    /**
     * Fields rather than locals so they stay referenced after setDetails returns and so
     * highTarget's callback can name lowTarget to cancel it.
     */
    private Target highTarget, lowTarget;

    @OptionsItem(R.id.menu_item_other)
    void openImage() {
        // Clears files from earlier exports; it is a background method, so it runs alongside the
        // download started below.
        deleteOldCached();
        final ProgressDialog dialog = ProgressDialog.show(this, "",
                "Loading high resolution image. Please wait...", true);
        final Target target = new Target() {
            // Counts fallbacks: 0 while loading the full image, 1 after switching to the huge
            // thumbnail.
            int tries=0;

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    // One file per picture, named by its timestamp, inside the external cache
                    // directory.
                    File file = new File(getExternalCacheDir(), picture.timestamp+".jpg");
                    FileOutputStream stream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    stream.close();

                    Uri uri = Uri.parse("file://" + file.getAbsolutePath());
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri,"image/jpeg");
                    intent.putExtra("mimeType", "image/jpeg");
                    // Lets the receiving app read the file URI it is handed.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String title = getResources().getString(R.string.set_image_with);
                    startActivity(Intent.createChooser(intent, title));
                } catch (IOException e) {
                    toast("Unable to open image.");
                    e.printStackTrace();
                } finally {
                    // Closes the dialog whether or not the write succeeded.
                    dialog.cancel();
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // Example: the full image fails with tries 0, so tries becomes 1 and the huge
                // thumbnail loads into this same target; if that fails too, tries is 1 and the
                // dialog is closed.
                if(tries==1){
                    // Cancelling also fires the dialog's cancel listener, which cancels any
                    // request on this target.
                    dialog.cancel();
                } else {
                    tries++;
                    Picasso.with(PictureDetailActivity.this).load(picture.getHugeThumbnailImageURL()).into(this);
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };

        // Backing out of the dialog stops the download through the listener below.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Picasso.with(PictureDetailActivity.this).cancelRequest(target);
                    }
                });

        Picasso.with(this).load(picture.getImageURL()).into(target);
    }

    @Background
    void deleteOldCached() {
        // Deletes only direct children; anything listFiles returns is removed.
        for(File child : getExternalCacheDir().listFiles()) child.delete();
    }
    
    @AfterViews
    void viewConfig() {
        // Makes links in the HTML explanation tappable.
        explanation.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @AfterViews
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void setDetails() {

        // On Lollipop and later the shared-element enter transition waits until the image view is
        // about to be drawn for the first time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition();
            pictureView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Removed first so the transition is started only once.
                            pictureView.getViewTreeObserver().removeOnPreDrawListener(this);
                            startPostponedEnterTransition();
                            return true;
                        }
                    });

        }

        title.setText(picture.title);
        credit.setText(picture.credit);
        explanation.setText(Html.fromHtml(picture.explanation));
        // Posted so the reset to the top runs after the new text is laid out, not before.
        explanation.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollview.scrollTo(0, 0);
            }
        }, 1);

        // Created before any image arrives, since setImage calls into it.
        attacher = new PhotoViewAttacher(pictureView);
        progress.setVisibility(View.VISIBLE);

        highTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                ALog.e("onBitmapLoaded before cancel");
                // The bigger image wins: a pending thumbnail request is cancelled so it cannot
                // overwrite this one.
                Picasso.with(pictureView.getContext()).cancelRequest(lowTarget);
                // Only memory-cache hits are passed as animated.
                setImage(bitmap, from == Picasso.LoadedFrom.MEMORY);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                ALog.e("onBitmapFailed");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        lowTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                ALog.e("set MediumThumbnailImage from " + from.name() + " ("+picture.getMediumThumbnailImageURL()+")");
                setImage(bitmap, from == Picasso.LoadedFrom.MEMORY);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                ALog.e("onBitmapFailed");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // The large thumbnail is requested at once for a quick first picture.
        Picasso.with(this)
                .load(picture.getLargeThumbnailImageURL())
                .into(lowTarget);

        // The bigger image is requested one second later.
        pictureView.postDelayed(new Runnable() {
            @Override
            public void run() {
                String url = picture.getHugeThumbnailImageURL();
                int screenLayout = getResources().getConfiguration().screenLayout;
                // Keeps only the screen-size bits; extra-large screens get the full image instead
                // of the huge thumbnail.
                screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
                if(screenLayout >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    url = picture.getImageURL();
                }

                Picasso.with(PictureDetailActivity.this).load(url).into(highTarget);
            }
        },1000);
    }

    private void setImage(Bitmap bitmap, boolean animated) {
        pictureView.setImageBitmap(bitmap);
        // Resets the attacher's scale type and refreshes it so zoom matches the new bitmap.
        attacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
        attacher.update();

        // Memory-cache hits fade in over 200 ms after a 200 ms delay and hide the progress bar
        // when that fade ends. Other loads show at once and hide it now.
        if(!animated) {
            pictureView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        } else {
            ViewPropertyAnimator.animate(pictureView).alpha(1).setDuration(200).setStartDelay(200).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // attacher is null if the views were never set up.
        if(attacher!=null) attacher.cleanup();
    }


}
