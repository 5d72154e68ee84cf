package lorredor.vpn

/**
 * Posted on EventBus by SplashActivity when the interstitial preload fails; MainActivity.loadInterAds
 * receives it and loads the interstitial again.
 */
class LoadAdEvent
