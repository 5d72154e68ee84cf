/*
 * Sends messages to Android Log under one tag at four levels. Each call checks LOG first.
 */
package lorredor.vpn.utils

import android.util.Log

object LogUtils {
    /**
     * While this is false, every method in this object logs nothing.
     */
    private val LOG = false
    private const val LOG_TAG = "VPN-NEW"


    fun d(message:String) {
        if (LOG) {
            Log.d(LOG_TAG, message)
        }
    }

    fun i(message:String) {
        if (LOG) {
            Log.i(LOG_TAG, message)
        }
    }

    fun e(message:String) {
        if (LOG) {
            Log.e(LOG_TAG, message)
        }
    }

    fun w(message:String) {
        if (LOG) {
            Log.w(LOG_TAG, message)
        }
    }

}
