package com.zalvinix.jsnunez87.interfaztablet;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings opened from InformationActivity's menu. They live in the default SharedPreferences,
 * where OnStopActivity reads config_tiempo_espera.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
