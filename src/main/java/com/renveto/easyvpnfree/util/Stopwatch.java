/*
 * Records SystemClock.elapsedRealtime, which keeps counting through deep sleep, when each instance
 * is made.
 */
package com.renveto.easyvpnfree.util;

import android.os.SystemClock;

/**
 * Started when it is made.
 */
public class Stopwatch {

    private final long startTime;

    public Stopwatch() {
        startTime = SystemClock.elapsedRealtime();
    }
}
