/*
 * Writes the app's cumulative received and sent byte counters into a private preferences file,
 * replacing the last pair on each call.
 */
package com.renveto.easyvpnfree.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Process;

import com.renveto.easyvpnfree.App;

public class TotalTraffic {

    private static final String PREFS_NAME = "total_traffic";
    private static final String KEY_TOTAL_IN = "total_in";
    private static final String KEY_TOTAL_OUT = "total_out";

    /**
     * Saves the bytes this app has received and sent since the device started, the tunnel's
     * traffic included. Nothing is saved where the device does not count them.
     */
    public static void saveTotal() {
        long totalIn = TrafficStats.getUidRxBytes(Process.myUid());
        long totalOut = TrafficStats.getUidTxBytes(Process.myUid());
        // If either counter is unsupported, neither is written, so a saved pair comes from one
        // reading.
        if (totalIn == TrafficStats.UNSUPPORTED || totalOut == TrafficStats.UNSUPPORTED) {
            return;
        }
        SharedPreferences preferences = App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Both keys go through one editor, and apply writes them in the background without
        // blocking the caller.
        preferences.edit()
                .putLong(KEY_TOTAL_IN, totalIn)
                .putLong(KEY_TOTAL_OUT, totalOut)
                .apply();
    }
}
