/*
 * Builds the example preference activity and idles the main looper so its fragment's list has
 * rows. It then checks that the preference keyed wrap_example is a CustomCheckboxPreference and
 * that the title view in the first row may wrap over several lines.
 */
package com.calrivio.djremix.nolemot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void theBoundTitleViewMayTakeSeveralLines() {
        CustomCheckboxPreferenceExample activity = Robolectric.buildActivity(CustomCheckboxPreferenceExample.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The preference fragment sits in android.R.id.content, the activity's content root.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getListView();

        assertTrue(fragment.findPreference("wrap_example") instanceof CustomCheckboxPreference);
        // The first row is taken to be the one bound for the preference checked above.
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);
    }
}
