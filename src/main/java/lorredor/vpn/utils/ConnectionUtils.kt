/*
 * Checks whether the device has a working network and sends asynchronous HTTP GET requests with
 * the loopj client. The feed methods build a URL and pass it to one of the get overloads. Each
 * overload creates a new AsyncHttpClient with a 7000 ms timeout and delivers the result to the
 * caller's handler. useCDN is shared state that decides whether the data URLs get a time-based
 * query string.
 */
package lorredor.vpn.utils

import android.net.ConnectivityManager
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.loopj.android.http.TextHttpResponseHandler
import cz.msebera.android.httpclient.message.BasicHeader
import android.content.Context

object ConnectionUtils {
    /**
     * When true, data URLs get a "?v=" query built from the GMT time rounded down to the minute,
     * so every request within the same minute uses the same URL.
     */
    var useCDN = true

    /**
     * Returns true only when an active network exists and reports both available and connected. A
     * network that is still connecting counts as false.
     */
    fun isConnected(context: Context): Boolean {
        val cm = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        if (activeNetwork != null) {
            LogUtils.d(" isAvailable:" + activeNetwork.isAvailable()
                    + " isConnected " + activeNetwork.isConnected()
                    + "isConnectedOrConnecting " + activeNetwork.isConnectedOrConnecting()
                    + " isFailover " + activeNetwork.isFailover()
                    + " isRoaming " + activeNetwork.isRoaming())

            if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
                return true
            } else {
                return false
            }
        } else {
            // not connected to the internet
            return false
        }
    }


    fun getLocationInfo(handler: JsonHttpResponseHandler) {
        val url = "http://ip-api.com/json"
        LogUtils.d("Requesting API:$url")
        get(url, handler)
    }

    fun getListAllData(handler: TextHttpResponseHandler) {
        val url = "https://www.vpngate.net/api/iphone/"
        LogUtils.d("Requesting API: $url")
        get(url, handler)
    }

    /**
     * The type picks one of three hosts in turn: 0, 3 and 6 go to the first, 1 and 4 to the
     * second, and 2 and 5 to the third. A negative type gives a negative remainder, matches no
     * branch and sends no request.
     */
    fun getListAllData(handler: JsonHttpResponseHandler, type: Int) {
         var parrams = ""
        if(useCDN){
            parrams = "?v=" + DateTimeUtils.currentTimeToGMTApi();

        }
        when (type % 3) {
            0 -> {
                val url = "https://data-one.example/full_data_v2.json" + parrams
                LogUtils.d("Requesting API:$url; type = $type")
                get(url, handler)
            }
            1 -> {
                val url = "https://203.0.113.10/full_data_v2.json" + parrams
                LogUtils.d("Requesting API:$url; type = $type")
                get(url, handler)
            }
            2 -> {
                val url = "https://api.data-two.example/full_data_v2.json" + parrams
                LogUtils.d("Requesting API:$url; type = $type")
                get(url, handler)
            }

        }

    }

    fun get(url: String, params: RequestParams, handler: JsonHttpResponseHandler) {
        // The arguments turn off the no-response workaround and set the HTTP and HTTPS ports to 80
        // and 443. A fresh client per call means no headers or settings carry over between
        // requests.
        val client = AsyncHttpClient(false, 80, 443)
        client.setTimeout(7000)
        client.get(url, params, handler)
    }

    fun get(url: String, params: RequestParams, handler: TextHttpResponseHandler) {
        val client = AsyncHttpClient(false, 80, 443)
        client.setTimeout(7000)
        client.get(url, params, handler)
    }


    fun get(url: String, handler: JsonHttpResponseHandler) {
        val client = AsyncHttpClient(false, 80, 443)
        client.setTimeout(7000)
        client.get(url, handler)
    }

    fun get(url: String, headers: ArrayList<BasicHeader>, params: RequestParams, handler: JsonHttpResponseHandler) {
        val client = AsyncHttpClient(false, 80, 443)
        client.setTimeout(7000)
        // Headers are added to this call's client only, before the request starts.
        for (i in headers.indices) {
            val header = headers[i]
            client.addHeader(header.name, header.value)
        }
        client.get(url, params, handler)
    }

    fun get(url: String, handler: TextHttpResponseHandler) {
        val client = AsyncHttpClient(false, 80, 443)
        client.setTimeout(7000)
        client.get(url, handler)
    }

}
