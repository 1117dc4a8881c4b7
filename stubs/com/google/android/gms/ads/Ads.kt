// Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves. Only the members
// the app calls. No ad server is reachable, so every load reports failure to its listener on the
// main thread, as an offline device's SDK would.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString() = "AdError(code=$code, message=$message, domain=$domain)"
}

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)

class AdSize private constructor() {
    companion object {
        @JvmField val BANNER = AdSize()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NETWORK_ERROR = 2
        internal const val DOMAIN = "com.google.android.gms.ads"

        /** Answers a load the way the SDK does without a network: failure, on the main thread. */
        internal fun failLater(report: (LoadAdError) -> Unit) {
            Handler(Looper.getMainLooper()).post {
                report(LoadAdError(ERROR_CODE_NETWORK_ERROR, "Network error: no ad server reachable", DOMAIN))
            }
        }
    }
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(p0: LoadAdError) {}
}

open class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(p0: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var requests = 0
        private set

    fun loadAd(request: AdRequest) {
        // Every load fails here, unlike the real SDK, which calls onAdLoaded when an ad is served.
        requests++
        AdRequest.failLater { adListener?.onAdFailedToLoad(it) }
    }
}
