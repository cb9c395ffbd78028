/*
 * Shows a grid of stored pictures that have an imgurId, newest first, read through a loader from
 * the local database. Pulling down calls PictureService.updateLatest, whose result callback stops
 * the refresh spinner, and the adapter's needs-more callback asks the service for older pictures.
 * Tapping a cell opens PictureDetailActivity with the picture as its "picture" extra, using a
 * shared-element transition on Lollipop and later and a scale-up animation before that.
 */
package com.cyrolia.anpod.activity;

import android.app.AlarmManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.activeandroid.loaders.ModelLoader;
import com.activeandroid.query.Select;
import com.cyrolia.anpod.R;
import com.cyrolia.anpod.model.Picture;
import com.cyrolia.anpod.model.PictureAdapter;
import com.cyrolia.anpod.model.PictureService;
import com.cyrolia.anpod.model.PictureView;
import com.cyrolia.anpod.util.AdapterNeedsMoreListener;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_main)
public class PicturesActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Picture>>, SwipeRefreshLayout.OnRefreshListener {

    @ViewById(R.id.picture_grid)
    GridView pictureGridView;
    @ViewById(R.id.status)
    View statusView;
    @ViewById(R.id.no_results)
    View empty;
    @ViewById(R.id.progress)
    View progress;
    @ViewById(R.id.swipe_container)
    SwipeRefreshLayout swipeRefreshLayout;

    @SystemService
    AlarmManager alarmManager;

    PictureAdapter adapter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // From Honeycomb on, the search menu item is a SearchView wired to this app's searchable
        // configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @OptionsItem(R.id.search)
    void search() {
        // Before Honeycomb there is no SearchView action view, so the item opens the framework
        // search dialog instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            onSearchRequested();
        }
    }

    @OptionsItem(R.id.settings)
    void goToSettings() {
        SettingsActivity_.intent(this).start();
    }

    @AfterViews
    void scheduleUpdates() {
        // Sends the SET_UPDATE broadcast each time the views are set up.
        sendBroadcast(new Intent("com.cyrolia.anpod.SET_UPDATE"));
    }

    @AfterViews
    void setupPictureGrid() {
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.purple_300, R.color.purple_500, R.color.purple_900);

        adapter = new PictureAdapter(this);
        // When the adapter signals it needs more items, older pictures are requested; the service
        // call is given only the application context.
        adapter.setOnNeedsMoreListener(
                new AdapterNeedsMoreListener() {
                    @Override
                    public void loadMore() {
                        PictureService.loadMoreBefore(getApplicationContext());
                    }
                }
        );
        pictureGridView.setAdapter(adapter);
        // The status view shows whenever the adapter has no items.
        pictureGridView.setEmptyView(statusView);
        pictureGridView.setOnItemClickListener(this);
        getSupportLoaderManager().initLoader(0, null, this);
        // Starts a refresh straight away, so opening the screen fetches the latest pictures.
        onRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PictureView pictureView = (PictureView) view;
        Picture picture = (Picture)parent.getItemAtPosition(position);
        // Pictures without an imgurId do nothing when tapped.
        if(picture.imgurId!=null) {
            Intent intent = new Intent(PicturesActivity.this, PictureDetailActivity_.class);
            intent.putExtra("picture", picture);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        Pair.create((View) pictureView.pictureView, "image"));
                ActivityCompat.startActivity(PicturesActivity.this, intent, options.toBundle());
            } else {
                // The scale-up grows from the tapped cell's full bounds, from (0,0) to its width
                // and height.
                Bundle b = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
                ActivityCompat.startActivity(PicturesActivity.this, intent, b);
            }
        }
    }

    @Override  // LoaderCallbacks
    public Loader<List<Picture>> onCreateLoader(int id, Bundle args) {
        return new ModelLoader<>(
                PicturesActivity.this,
                Picture.class,
                new Select().from(Picture.class).where("imgurId IS NOT NULL").orderBy("timestamp DESC"),
                false
        );
    }

    @Override  // LoaderCallbacks
    public void onLoadFinished(Loader<List<Picture>> loader, List<Picture> data) {
        adapter.setData(data);
    }

    @Override  // LoaderCallbacks
    public void onLoaderReset(Loader<List<Picture>> loader) {
        // Clears the adapter so it keeps no rows from a loader that is gone.
        adapter.setData(null);
    }

    @Override
    public void onRefresh() {
        // The Handler is made on the calling thread (the UI thread here), so the result callback
        // that stops the spinner runs there too.
        PictureService.updateLatest(getApplicationContext(), new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
