// Replaces ActiveAndroid (the ORM, not served here) with a small working stand-in.
package com.activeandroid.loaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.From;

import java.util.List;

/**
 * Loads the rows of a query in the background and loads again whenever a model of the same
 * table is saved while the loader is started (or on the next start otherwise).
 */
public class ModelLoader<T extends Model> extends AsyncTaskLoader<List<T>> {
    private final Class<T> type;
    private final From query;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable observer = new Runnable() {
        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onContentChanged();
                }
            });
        }
    };
    private boolean observing;
    private List<T> data;

    /** The last argument is accepted as callers pass it; this stand-in does not use it. */
    public ModelLoader(Context context, Class<T> type, From query, boolean flag) {
        super(context);
        this.type = type;
        this.query = query;
    }

    @Override
    public List<T> loadInBackground() {
        return query.execute();
    }

    @Override
    public void deliverResult(List<T> result) {
        if (isReset()) {
            return;
        }
        data = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (!observing) {
            ActiveAndroid.registerObserver(type, observer);
            observing = true;
        }
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (observing) {
            ActiveAndroid.unregisterObserver(type, observer);
            observing = false;
        }
        data = null;
    }
}
