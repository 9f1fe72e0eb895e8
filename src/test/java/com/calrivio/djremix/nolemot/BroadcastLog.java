/*
 * Registers itself with the application's LocalBroadcastManager when built, for the given actions,
 * so it logs only broadcasts sent afterwards; tests clear received between steps and ask last for
 * the newest match.
 */
package com.calrivio.djremix.nolemot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, in the order they arrive. */
final class BroadcastLog extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    BroadcastLog(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // With the default category in the filter, intents that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The last broadcast of that action, or null. */
    Intent last(String action) {
        // Scanning from the end returns the newest of several broadcasts with that action.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction()))
                return received.get(i);
        }
        return null;
    }
}
