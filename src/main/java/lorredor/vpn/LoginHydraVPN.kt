package lorredor.vpn

/**
 * EventBus event posted by SplashActivity when its Hydra login failed in the background;
 * MainActivity.loginHydras logs in again on it.
 */
class LoginHydraVPN
