/*
 * Exposes a fixed server-switching timeout of 30 seconds through a static getter.
 */
package com.renveto.easyvpnfree.util;

public class PropertiesService {

    /**
     * How long a connection attempt may take before another server is tried.
     */
    private static final int AUTOMATIC_SWITCHING_SECONDS = 30;

    public static int getAutomaticSwitchingSeconds() {
        return AUTOMATIC_SWITCHING_SECONDS;
    }
}
