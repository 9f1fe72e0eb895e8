package com.calrivio.djremix.nolemot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows. The system
 * property screen picks it: 1607100196 or 1607182465 for the two Audioplayer screens (launched as
 * Android launches an app, with their playlist left to load), or preference for the
 * CustomCheckboxPreference example.
 */
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {

        @Test
        public void show() {
            String screen = System.getProperty("screen", "1607100196");
            if (screen.equals("preference"))
                showPreferenceExample();
            else if (screen.startsWith("1607182465"))
                showPlayer(Audioplayer_1607182465_1fc0fe4062.class);
            else if (screen.startsWith("1607100196"))
                showPlayer(Audioplayer_1607100196_6fce8bd18c.class);
            else
                throw new IllegalArgumentException("unknown screen " + screen + ": use 1607100196, 1607182465 or preference");
        }

        private void showPlayer(Class<? extends Activity> player) {
            ServiceRunner services = new ServiceRunner();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(player, launch).setup().get();
            RecyclerView list = activity.findViewById(R.id.track_list);
            services.runUntil(() -> list.getChildCount() > 0);

            System.out.println("Screen: " + player.getSimpleName());
            System.out.println("Title:  " + activity.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView row = list.getChildAt(i).findViewById(android.R.id.text1);
                System.out.println("Track:  " + row.getText());
            }
        }

        private void showPreferenceExample() {
            CustomCheckboxPreferenceExample activity = Robolectric.buildActivity(CustomCheckboxPreferenceExample.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                    .findFragmentById(android.R.id.content)).getListView();
            View row = list.getChildAt(0);
            TextView title = row.findViewById(android.R.id.title);

            System.out.println("Title:  " + title.getText());
            System.out.println("Single line: " + title.isSingleLine() + " (max lines " + title.getMaxLines() + ")");
            row.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Clicked; stored wrap_example = "
                    + PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("wrap_example", false));
        }
    }
}
