/*
 * Splash screen that plays an animated background while it preloads an interstitial ad and signs
 * in to the Hydra SDK anonymously. It then caches the country list in preferences and, after a
 * configurable delay, opens MainActivity. onCreate reads the delay and starts the ad and login
 * work. onResume restores the local server backup and starts a countdown, and onPause cancels it.
 * MainActivity is opened only when the countdown finishes while the screen is in the foreground.
 */
package lorredor.vpn

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.CountDownTimer

import androidx.constraintlayout.widget.ConstraintLayout

import lorredor.vpn.utils.LogUtils
import lorredor.vpn.utils.PreferenceUtils

import com.anchorfree.hydrasdk.HydraSdk
import com.anchorfree.hydrasdk.api.AuthMethod
import com.anchorfree.hydrasdk.api.response.User
import com.anchorfree.hydrasdk.api.data.Country
import com.anchorfree.hydrasdk.callbacks.Callback
import com.anchorfree.hydrasdk.exceptions.HydraException
import com.google.android.gms.ads.AdListener
import com.renveto.easyvpnfree.App
import com.renveto.easyvpnfree.R

import org.greenrobot.eventbus.EventBus

class SplashActivity : BaseActivity() {
    /**
     * The delay is in milliseconds. onCreate replaces it with the stored splash time, and because
     * onResume runs after onCreate, every timer uses the stored value.
     */
    var countDownTime = 2500L

    /**
     * At most one countdown should run; releaseTimer cancels the current one before a new one is
     * assigned.
     */
    var timerStart: CountDownTimer? = null
    var executeTime: Long = 0
    var isLoadingData = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        countDownTime = PreferenceUtils.getSplashTime(this)
        initAds()
        // Login and the country fetch run only when App reports Hydra as initialised. A session
        // that is already logged in goes straight to the fetch.
        if ((application as App).isInitHydra) {
            if (!HydraSdk.isLoggedIn()) {
                loginHydras()
            } else {
                autoGetListCountry()
            }
        }
    }

    override fun createView() {
        val constraintLayout = findViewById<ConstraintLayout>(R.id.bgSplash)
        // The cast needs the layout background to be an AnimationDrawable, or it throws. Frames
        // fade in over 1000 ms and out over 2000 ms.
        val animationDrawable = constraintLayout.background as AnimationDrawable
        animationDrawable.setEnterFadeDuration(1000)
        animationDrawable.setExitFadeDuration(2000)
        animationDrawable.start()
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here means that returning to the screen starts the full countdown again in
        // onResume.
        releaseTimer()
    }

    /**
     * On failure, the login retries at once while the screen is in the foreground. In the
     * background, it posts LoginHydraVPN for another subscriber instead of retrying.
     */
    private fun loginHydras() {
        HydraSdk.login(AuthMethod.anonymous(), object : Callback<User> {
            override fun success(user: User) {
                LogUtils.d("Login_Hydra Success from SPLASH")
                autoGetListCountry()
                logEvent("LOGIN_HYDRA_SUCCESS")
            }

            override fun failure(e: HydraException) {
                LogUtils.d("Login_Hydra Failed from SPLASH")
                logEvent("LOGIN_HYDRA_FAILED")
                if (inBackground) {
                    EventBus.getDefault().post(LoginHydraVPN())
                } else {
                    loginHydras()
                }
            }
        })
    }

    /**
     * The init flag is checked again because this is also reached from the login callback.
     */
    private fun autoGetListCountry() {
        if (!(application as App).isInitHydra) return
        val listVipCountryData = ArrayList<Country>()
        if (HydraSdk.isLoggedIn()) {
            HydraSdk.countries(object : Callback<List<Country>> {
                override fun success(countries: List<Country>) {
                    // The copy, the log text and the preference write happen on a separate thread.
                    // For example, two countries with 3 and 5 servers log TotalServer: 8.
                    Thread {
                        listVipCountryData.clear()
                        listVipCountryData.addAll(countries)
                        var totalServer = 0
                        val sb = StringBuilder()
                        sb.append("AutoListCountrySize:" + listVipCountryData.size + "\n")
                        countries.forEach { country ->
                            sb.append("${country.country}:${country.servers}").append("\n")
                            totalServer += country.servers
                        }
                        sb.append("TotalServer: $totalServer")
                        LogUtils.d("Hydra Country" + sb.toString())
                        PreferenceUtils.setListVipCountryData(
                            this@SplashActivity,
                            listVipCountryData
                        )
                    }.start()
                }

                // On failure, no country list is written, so preferences keep whatever was stored
                // before.
                override fun failure(e: HydraException) {
                    // Failure is ignored
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Whether or not the database holds countries and servers, both branches run the same
        // steps. If dbHelper is null, both comparisons are false and the else branch runs.
        if (dbHelper?.countryCount()?.toInt() == 0 || dbHelper?.serverCount()?.toInt() == 0) {
            saveLocalBackupServerToDB()
            releaseTimer()
            // With the default 2500 ms, onTick fires each second and does nothing, and onFinish
            // fires after 2.5 s.
            timerStart = object : CountDownTimer(countDownTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    if (!inBackground) {
                        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                        // finish removes the splash from the back stack, so Back in MainActivity
                        // does not return here.
                        finish()
                    }
                }
            }
            timerStart?.start()
        } else {
            saveLocalBackupServerToDB()
            releaseTimer()
            timerStart = object : CountDownTimer(countDownTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    if (!inBackground) {
                        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                        finish()
                    }
                }
            }
            timerStart?.start()
        }
    }

    fun saveLocalBackupServerToDB() {
        // The completion callback is empty, so the timer starts without waiting for the backup to
        // be saved.
        saveLocalBackupToDB {
        }
    }

    private fun releaseTimer() {
        // The safe call makes this a no-op before any timer exists.
        timerStart?.cancel()
    }

    override fun getLayoutId(): Int {
        return com.freevpnhotspot.maxvpn.R.layout.activity_splash
    }

    private fun initAds() {
        // Work happens only when the shared interstitial is not yet loaded, and this listener
        // replaces any earlier one on that ad. A successful load logs an event such as
        // Ad_Loaded_From_Splash_false. A failed load posts LoadAdEvent for another subscriber to
        // handle.
        if (getInterPopup()?.isLoaded != true) {
            getInterPopup()?.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    LogUtils.d("AdPreLoad: Loaded from splash: ${inBackground}")
                    logEvent("Ad_Loaded_From_Splash_${inBackground}")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    LogUtils.d("AdPreLoad: Failed from splash")
                    EventBus.getDefault().post(LoadAdEvent())
                }
            }
            getInterPopup()?.loadAd(getAdRequest())
        }
    }
}
