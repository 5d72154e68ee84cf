// Stand-in for the outside Hydra VPN SDK: a plain VPN service with anonymous sign-in. It keeps the config
// given to init, signs in anonymously, answers the locations named by the system property
// "hydra.countries" (for example "de:4,us:7"), moves the VPN state from IDLE through CONNECTING_VPN to
// CONNECTED and back, and delivers every callback on the main looper.
package com.anchorfree.hydrasdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anchorfree.hydrasdk.api.AuthMethod;
import com.anchorfree.hydrasdk.api.ClientInfo;
import com.anchorfree.hydrasdk.api.data.Country;
import com.anchorfree.hydrasdk.api.response.User;
import com.anchorfree.hydrasdk.callbacks.Callback;
import com.anchorfree.hydrasdk.callbacks.CompletableCallback;
import com.anchorfree.hydrasdk.exceptions.ApiHydraException;
import com.anchorfree.hydrasdk.exceptions.HydraException;
import com.anchorfree.hydrasdk.vpnservice.VPNState;
import com.anchorfree.hydrasdk.vpnservice.connectivity.NotificationConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class HydraSdk {

    private static Context context;
    private static ClientInfo clientInfo;
    private static NotificationConfig notificationConfig;
    private static HydraSDKConfig config;
    private static int loggingLevel;

    private static volatile boolean loggedIn = false;
    private static volatile VPNState state = VPNState.IDLE;

    private HydraSdk() {
    }

    public static void init(Context ctx, ClientInfo info, NotificationConfig notification, HydraSDKConfig sdkConfig) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        clientInfo = info;
        notificationConfig = notification;
        config = sdkConfig;
    }

    public static void setLoggingLevel(int level) {
        loggingLevel = level;
    }

    /** Anonymous sign-in always succeeds; isLoggedIn() is true when success is called. */
    public static void login(AuthMethod authMethod, final Callback<User> callback) {
        post(new Runnable() {
            @Override
            public void run() {
                loggedIn = true;
                callback.success(new User());
            }
        });
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /** The locations of the system property "hydra.countries" ("code:servers,..."); none when unset. */
    public static void countries(final Callback<List<Country>> callback) {
        final List<Country> countries = new ArrayList<>();
        String setting = System.getProperty("hydra.countries", "");
        for (String entry : setting.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) continue;
            String[] parts = entry.split(":");
            int servers = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            countries.add(new Country(parts[0].trim().toLowerCase(Locale.US), servers));
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.success(countries);
            }
        });
    }

    public static void getVpnState(final Callback<VPNState> callback) {
        final VPNState current = state;
        post(new Runnable() {
            @Override
            public void run() {
                callback.success(current);
            }
        });
    }

    /**
     * Before login: error(ApiHydraException("NOT_AUTHORIZED")). Otherwise the state is CONNECTING_VPN at
     * once and CONNECTED when complete() is called; a stopVPN in between ends the start with an error.
     */
    public static void startVPN(String countryCode, final CompletableCallback callback) {
        if (!loggedIn) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.error(new ApiHydraException("NOT_AUTHORIZED"));
                }
            });
            return;
        }
        state = VPNState.CONNECTING_VPN;
        post(new Runnable() {
            @Override
            public void run() {
                if (state == VPNState.CONNECTING_VPN) {
                    state = VPNState.CONNECTED;
                    callback.complete();
                } else {
                    callback.error(new HydraException("VPN start stopped"));
                }
            }
        });
    }

    public static void stopVPN(String reason, final CompletableCallback callback) {
        state = VPNState.IDLE;
        post(new Runnable() {
            @Override
            public void run() {
                callback.complete();
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
