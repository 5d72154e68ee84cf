/*
 * Application subclass that starts ads, crash reporting and analytics at launch, then decides
 * whether to initialize the Hydra VPN SDK. On API 21 and above, users whose VIP permission reads
 * "no" get the SDK only by a random draw against the stored exception percentage; other users
 * always get it. The outcome is kept in initHydra and bannedButExcept, which other code reads
 * through the static getInstance singleton. It also lazily creates and caches one interstitial ad,
 * and returns none while ads are marked removed.
 */
package com.renveto.easyvpnfree;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import lorredor.vpn.utils.PreferenceUtils;

import com.anchorfree.hydrasdk.HydraSDKConfig;
import com.anchorfree.hydrasdk.HydraSdk;
import com.anchorfree.hydrasdk.api.ClientInfo;
import com.anchorfree.hydrasdk.vpnservice.connectivity.NotificationConfig;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.Random;

public class App extends MultiDexApplication {

    private static final String BASE_HOST = "https://backend.northghost.com";
    private static final String BASE_CARRIER_ID = "YOUR_CARRIER_ID";

    private static final String BASE_OAUTH_METHOD = "anonymous";
    /**
     * Set to true by onCreate only when initHydraSdk ran, and stays false below API 21 or when the
     * draw fails; the setter can change it later.
     */
    private boolean initHydra = false;
    private boolean bannedButExcept = false;


    private static App instance;
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean removedAds = false;

    private InterstitialAd popup;

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        Fabric.with(this, new Crashlytics());

        // Assigned before the API-level check so that getInstance works on every device, including
        // those where the VPN setup is skipped.
        instance = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Below API 21 the method returns here, so the Hydra SDK is never initialized and both
        // flags stay false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        if (PreferenceUtils.INSTANCE.getVipPermission(this).equalsIgnoreCase("no")) {
            // The stored percentage is truncated to int, and nextInt(100) yields 0 to 99. For
            // example, 30 passes for draws 0 to 29, which is 30 in 100. A value of 0 never passes,
            // and 100 or more always passes.
            int percentExcept = (int) PreferenceUtils.INSTANCE.getPercentExcept(this);
            Random rand = new Random();
            if (rand.nextInt(100) < percentExcept) {//Banned but gave exception
                initHydraSdk();
                initHydra = true;
                bannedButExcept = true;
            } else {
                initHydra = false;//stay ban 
            }
        } else {
            initHydraSdk();
            initHydra = true;
        }

    }

    /**
     * The channel id "vpn" must match the channelId passed to NotificationConfig in initHydraSdk.
     * From Android O on, a notification needs an existing channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Sample VPN";
            String description = "VPN notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("vpn", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void initHydraSdk() {

        // The channel is created before HydraSdk.init so that the SDK's notification has a channel
        // to post to.
        createNotificationChannel();


        ClientInfo clientInfo = ClientInfo.newBuilder()
                .baseUrl(BASE_HOST)
                .carrierId(BASE_CARRIER_ID)
                .build();

        NotificationConfig notificationConfig =
                NotificationConfig.newBuilder()
                        .title(getResources().getString(R.string.app_name))
                        .channelId("vpn")
                        .build();
        // Init Hydra SDK
        HydraSdk.setLoggingLevel(android.util.Log.VERBOSE);
        HydraSdk.init(this, clientInfo, notificationConfig, HydraSDKConfig.newBuilder()
                .observeNetworkChanges(true)
                .captivePortal(true)
                .moveToIdleOnPause(false)
                .build());
    }


    /*************************************************************
     * getInstance App
     *************************************************************/
    public static App getInstance() {
        // Returns null until onCreate has run.
        return instance;
    }


    public FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    public boolean isInitHydra() {
        return initHydra;
    }

    public void setInitHydra(boolean initHydra) {
        this.initHydra = initHydra;
    }

    public boolean isBannedButExcept() {
        return bannedButExcept;
    }

    public void setBannedButExcept(boolean bannedButExcept) {
        this.bannedButExcept = bannedButExcept;
    }


    /**
     * Dropping the cached ad makes the next getPopup call build a new one.
     */
    public void removePopup() {
        popup = null;
    }

    /**
     * Returns null while removedAds is true. Otherwise it builds one interstitial on first use and
     * reuses it until removePopup or setPopup replaces it.
     */
    public InterstitialAd getPopup() {
        if (removedAds) {
            return null;
        }
        if (popup == null) {
            popup = new InterstitialAd(this);
            popup.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        }
        return popup;
    }

    public void setPopup(InterstitialAd popup) {
        this.popup = popup;
    }

    public boolean isRemovedAds() {
        return removedAds;
    }

    public void setRemovedAds(boolean removedAds) {
        this.removedAds = removedAds;
    }

}
