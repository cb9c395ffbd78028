// Replaces ActiveAndroid (the ORM, not served here) with a small working stand-in.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

/** Application class that opens the database when the process starts. */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
