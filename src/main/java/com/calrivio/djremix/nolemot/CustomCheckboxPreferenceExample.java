package com.calrivio.djremix.nolemot;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Example of CustomCheckboxPreference: a preference screen holding one of them, whose long title
 * wraps onto several lines.
 */
public class CustomCheckboxPreferenceExample extends AppCompatActivity {

    public static class ExampleFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.custom_checkbox_preference_example, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ExampleFragment())
                    .commitNow();
        }
    }
}
