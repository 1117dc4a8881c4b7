/*
 * Shows banner and interstitial ads unless VideoDelay reports a premium user, and picks test or
 * live ad unit ids from the build flavor. initBanner builds a banner in a given container and
 * shows or hides a fallback view depending on whether the ad loads. initInterstitial loads one
 * interstitial into interstitialAd, and showInterstitial displays it once enough time has passed.
 * Dismissing the interstitial restarts that timer and loads the next one.
 */
package co.obdato.mirrorcoach

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import obdato.co.mirrorcoach.BuildConfig
import obdato.co.mirrorcoach.R

import co.obdato.mirrorcoach.application.VideoDelay

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class AdsManager {


    /**
     * Holds the one loaded interstitial waiting to be shown. It is null until a load succeeds,
     * after a failed load or show, and after dismissal until the reload finishes.
     */
    var interstitialAd: InterstitialAd? = null
    /**
     * The last banner built by initBanner. Each call replaces it, while earlier banners stay in
     * their containers.
     */
    var adView: AdView? = null

    /**
     * Premium users get no banner. Otherwise a BANNER-size AdView is added to container, and
     * bannerBtn is hidden when an ad loads and shown when loading fails.
     */
    fun initBanner(context: Context, container: FrameLayout, bannerBtn: View) {
        Log.d(TAG, "initBanner START")
        VideoDelay.instance.isPremium {
            if (it) {
                Log.d(TAG, "initBanner START isPremium!")
                return@isPremium
            }

            val adViewCurrent = AdView(context)
            adViewCurrent.adSize = AdSize.BANNER
            container.addView(adViewCurrent)


            Log.d(TAG, "BuildConfig.FLAVOR : ${BuildConfig.FLAVOR}")


            // Only the development and free flavors set an ad unit id, so any other flavor leaves
            // the banner without one.
            if (BuildConfig.FLAVOR == "development") {
                adViewCurrent.adUnitId =
                    context.resources.getString(R.string.banner_test_id)
            } else if (BuildConfig.FLAVOR == "free") {
                adViewCurrent.adUnitId =
                    context.resources.getString(R.string.banner_ad_unit_id)
            }


            val adRequest = AdRequest.Builder().build()

            adViewCurrent.loadAd(adRequest)

            adViewCurrent.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    bannerBtn.visibility = View.GONE
                }

                override fun onAdFailedToLoad(p0: LoadAdError) {
                    super.onAdFailedToLoad(p0)
                    bannerBtn.visibility = View.VISIBLE
                }
            }
            adView = adViewCurrent
        }

    }

    /**
     * Only hides the current banner, which stays in its container. Nothing happens if no banner
     * was built.
     */
    fun removeBanner() {
        adView?.visibility = View.GONE
    }

    /**
     * Minimum gap between interstitials: 1000 × 60 × 4 = 240000 ms.
     */
    private var interstitialDelta = 1000L * 60 * 4 //4 minutes

    /**
     * Starts at construction time, so no interstitial can show in the first four minutes. It is
     * reset each time an interstitial is dismissed.
     */
    private var lastInterstitial = System.currentTimeMillis()


    /**
     * Loads one interstitial for non-premium users. The development flavor uses the test unit id
     * and every other flavor the live one. A failed load leaves interstitialAd null with no retry
     * here.
     */
    fun initInterstitial(context: Context) {

        VideoDelay.instance.isPremium {
            if (it) {
                Log.d(TAG, "initInterstitial START isPremium!")
                return@isPremium

            }

            //prepare interstitial
            val interstitialUnitId =
                if (BuildConfig.FLAVOR == "development")
                    context.resources.getString(R.string.interstitial_test)
                else
                    context.resources.getString(R.string.interstitial_ad_unit)


            val adRequest = AdRequest.Builder().build()
            //The first step is to load the ad.
            InterstitialAd.load(
                context,
                interstitialUnitId,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        //when ad failed
                        Log.d(TAG, adError.toString())
                        //set interstitialAd to null
                        interstitialAd = null
                    }

                    override fun onAdLoaded(_interstitialAd: InterstitialAd) {
                        //when ad ready, keep the loaded ad in interstitialAd
                        Log.d("AdsManager", "Ad was loaded.")
                        interstitialAd = _interstitialAd

                        //check if the interstitial Ad is not null
                        interstitialAd?.let { ia ->
                            ia.fullScreenContentCallback = object : FullScreenContentCallback() {
                                override fun onAdClicked() {
                                    // Called when a click is recorded for an ad.
                                    Log.d(TAG, "Ad was clicked.")
                                }

                                override fun onAdDismissedFullScreenContent() {
                                    // Called when ad is dismissed.
                                    // Set the ad reference to null so you don't show the ad a second time.
                                    Log.d(TAG, "Ad dismissed fullscreen content.")
                                    // Restarting the timer and loading a fresh ad here keeps an ad
                                    // ready for the next showInterstitial, no sooner than four
                                    // minutes later.
                                    lastInterstitial = System.currentTimeMillis()
                                    interstitialAd = null
                                    initInterstitial(context)
                                }

                                override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                                    // Called when ad fails to show.
                                    Log.e(TAG, "Ad failed to show fullscreen content. $p0")
                                    // Unlike dismissal, this neither reloads nor resets the timer,
                                    // so no interstitial shows again until initInterstitial runs.
                                    interstitialAd = null
                                }

                                override fun onAdImpression() {
                                    // Called when an impression is recorded for an ad.
                                    Log.d(TAG, "Ad recorded an impression.")
                                }

                                override fun onAdShowedFullScreenContent() {
                                    // Called when ad is shown.
                                    Log.d(TAG, "Ad showed fullscreen content.")

                                }
                            }
                        }
                    }
                }
            )

        }
    }


    val TAG = "AdsManager"

    /**
     * Shows the loaded interstitial only when strictly more than interstitialDelta has passed
     * since lastInterstitial.
     */
    fun showInterstitial(activity: Activity) {

        VideoDelay.instance.isPremium {
            if (it) {
                Log.d(TAG, "showInterstitial START isPremium!")
                return@isPremium
            }
            interstitialAd?.let { ia ->
                if (System.currentTimeMillis() - interstitialDelta > lastInterstitial)
                    ia.show(activity)
                else {
                    Log.d(TAG, "not showing interstitial")
                }
            }
        }


    }
}
