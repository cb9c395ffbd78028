package com.cyrolia.anpod.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cyrolia.anpod.R;

import org.androidannotations.annotations.EActivity;

/**
 * The two check boxes PictureService reads: save new pictures to the SD card, and set them as
 * wallpaper on the scheduled update. Both are off by default.
 */
@EActivity
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
