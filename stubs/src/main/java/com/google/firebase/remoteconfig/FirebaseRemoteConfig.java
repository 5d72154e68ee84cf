// Stand-in for Firebase Remote Config: a small config service whose values come from the
// properties file named by the system property "remoteconfig.file".
// fetch(long) reads that file (no file named, or none readable: no values) and returns a
// completed play-services Task; activateFetched() makes the fetched values the active ones and
// returns true when there were fetched values not yet activated; getString(key) answers the
// active value, "" when the key has none.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private Properties fetched;
    private Properties active = new Properties();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * The settings are ignored here, while the real service applies them, for example developer
     * mode's looser fetch throttling.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /**
     * The cache expiration is ignored and the file is reread on every call, while the real fetch
     * keeps cached values until they are that old.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        Properties values = new Properties();
        String file = System.getProperty("remoteconfig.file");
        if (file != null && !file.isEmpty()) {
            try (InputStream in = new FileInputStream(file);
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                values.load(reader);
            } catch (IOException e) {
                Log.w(TAG, "cannot read " + file + ": " + e);
            }
        }
        synchronized (this) {
            fetched = values;
        }
        return Tasks.forResult(null);
    }

    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        return active.getProperty(key, "");
    }
}
