/*
 * Runs a text search through the REST client and shows the matching pictures in the same grid
 * layout as the main list. performSearch resets the screen to a loading state on the UI thread and
 * then calls getSearchedPictures, which fetches and filters on a background thread and passes the
 * list to setPictures back on the UI thread. A failed request is treated like no results, and only
 * pictures with an imgurId are kept, so every shown cell can open the detail screen.
 */
package com.cyrolia.anpod.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cyrolia.anpod.R;
import com.cyrolia.anpod.model.Picture;
import com.cyrolia.anpod.model.PictureAdapter;
import com.cyrolia.anpod.model.PictureView;
import com.cyrolia.anpod.rest.RestClient;
import com.cyrolia.anpod.util.ALog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.web.client.RestClientException;

@EActivity(R.layout.activity_main)
public class SearchPicturesActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

    @ViewById(R.id.picture_grid)
    GridView pictureGridView;
    @ViewById(R.id.status)
    View statusView;
    @ViewById(R.id.no_results)
    View empty;
    @ViewById(R.id.progress)
    View progress;

    @Extra("query")
    String query;

    @RestService
    RestClient restClient;

    PictureAdapter adapter;



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_search, menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @OptionsItem(R.id.search)
    void search() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            onSearchRequested();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new search intent as the activity's intent before searching again.
        setIntent(intent);
        performSearch();
    }

    @OptionsItem(R.id.settings)
    void goToSettings() {
        startActivity(new Intent(this, SettingsActivity_.class));
    }

    @AfterInject
    void enableOverlay() {
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }

    @AfterViews
    void setupPictureGrid() {
        adapter = new PictureAdapter(this);
        pictureGridView.setAdapter(adapter);
        pictureGridView.setEmptyView(statusView);
        pictureGridView.setOnItemClickListener(this);
        performSearch();
    }

    @UiThread
    void performSearch() {
        // Clears old results and shows only the progress indicator until the background search
        // answers.
        adapter.clear();
        pictureGridView.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);

        // Background method, so this returns at once and the results arrive later through
        // setPictures.
        getSearchedPictures();
    }

    @Background
    void getSearchedPictures() {
        ALog.e("Searching for: "+query);
        List<Picture> pictures;
        try {
            pictures = restClient.search(query).pictures;
        } catch (RestClientException e) {
            // Offline or a server error: the search shows no results.
            pictures = new ArrayList<Picture>();
        }
        // Removing through the iterator avoids a concurrent-modification error while looping.
        // Example: three results with one null imgurId leave two.
        Iterator<Picture> it = pictures.iterator();
        while (it.hasNext()){
            Picture picture = it.next();
            if(picture.imgurId==null)
                it.remove();
        }
        ALog.e(pictures.toString());
        setPictures(pictures);
    }

    @UiThread
    void setPictures(List<Picture> pictures) {
        // An empty list, including after a failed request or after every result was filtered out,
        // shows the "no results" view with the progress hidden.
        if(pictures.size()>0) {
            pictureGridView.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
            adapter.setData(pictures);
        } else {
            adapter.clear();
            pictureGridView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PictureView pictureView = (PictureView) view;
        Picture picture = (Picture)parent.getItemAtPosition(position);
        Intent intent = new Intent(SearchPicturesActivity.this, PictureDetailActivity_.class);
        intent.putExtra("picture", picture);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                    Pair.create((View) pictureView.pictureView, "image"));
            ActivityCompat.startActivity(SearchPicturesActivity.this, intent, options.toBundle());
        } else {
            // Before Lollipop the detail screen scales up from the tapped cell's bounds.
            Bundle b = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
            ActivityCompat.startActivity(SearchPicturesActivity.this, intent, b);
        }
    }

}
