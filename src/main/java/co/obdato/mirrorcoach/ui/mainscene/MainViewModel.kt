/*
 * Connects the main screen to the recording Engine, the ads and the paywall. It owns an AdsManager
 * and a SoundPlayer and exposes engineListener for the Engine to call back into. Engine events go
 * to the delay/slow-motion control view and to the optional MainViewModelListener, while
 * slow-motion progress also drives the sound player. Two paths open PaywallActivity: a delay above
 * VideoDelay.freeDelayTime for a user who is not premium, and the slow-motion replay counter going
 * below zero.
 */
package co.obdato.mirrorcoach.ui.mainscene

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import obdato.co.cameraview.CameraView

import co.obdato.mirrorcoach.AdsManager
import co.obdato.mirrorcoach.PaywallActivity
import co.obdato.mirrorcoach.application.VideoDelay
import co.obdato.mirrorcoach.engine.Engine
import co.obdato.mirrorcoach.repos.SharedPrefsRepo
import co.obdato.mirrorcoach.sounds.SoundPlayer

class MainViewModel(val activity: Activity) {

    private val TAG = "MainViewModel"

    /**
     * The interstitial is prepared in init, at construction, with the activity passed to the
     * constructor.
     */
    private val adsManager = AdsManager()

    val soundPLayer: SoundPlayer = SoundPlayer()

    /**
     * Most engine callbacks use this, so it must be assigned before the Engine starts calling
     * engineListener, or access throws.
     */
    lateinit var delayAndSlowmotioNView: DelayAndSlowmotionControls

    /**
     * Once true, onSlowmotionReplayEnd stops launching the paywall again.
     */
    var isOpeningPaywall = false

    var listener: MainViewModelListener? = null

    init {
        adsManager.initInterstitial(activity)
    }

    fun removeBanner() {
        adsManager.removeBanner()
    }

    fun initBanner(context: Context, adView: FrameLayout, settings: View) {
        adsManager.initBanner(context, adView, settings)
    }

    fun showInterstitial(activity: Activity) {
        adsManager.showInterstitial(activity)
    }

    interface MainViewModelListener {
        fun onStartedRecording(filePath: String)
        fun onStoppedRecording(filePath: String)
        fun onOutOfMemory()
        fun setDelayMode()
        fun onStopDelay()
    }

    /**
     * Copies the countdown setting on each resume, so a changed setting takes effect next time the
     * screen resumes.
     */
    fun resume() {
        soundPLayer.shouldPLay = SharedPrefsRepo.countDown
    }

    fun updateCamera(cameraView: CameraView, cameraApi: Int) {
        Log.d(TAG, "updateCamera start")
        val min = SharedPrefsRepo.fpsRange[0]
        val max = SharedPrefsRepo.fpsRange[1]
        // Camera2 expects plain fps values, Camera1 expects them scaled by 1000
        if (cameraApi == 2 && min > 100) {
            cameraView.fpsRange = intArrayOf(min / 1000, max / 1000)
        }
        // Only min is checked against 100. For example, stored [30, 60] with cameraApi 1 becomes
        // [30000, 60000], and stored [15000, 30000] with cameraApi 2 becomes [15, 30]. A range
        // already on the right scale, or any other cameraApi value, leaves cameraView.fpsRange as
        // it was.
        if (cameraApi == 1 && min < 100) {
            cameraView.fpsRange = intArrayOf(min * 1000, max * 1000)
        }
        val focusMode = SharedPrefsRepo.focusMode
        cameraView.focusMode = if (focusMode != null) focusMode else "off"
        Log.d(TAG, "updateCamera stop")
    }

    fun goToPlayStorePro(activity: Activity) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("market://details?id=com.example.app.pro")
        }
        // If no app can handle the market intent, nothing is started and the tap has no effect.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        }
    }

    /**
     * Lowered by one on each replay end; the paywall opens when it drops below zero, so from
     * 10000000 that is the 10000001st replay end.
     */
    var slowmotionCounter = 10000000
    /**
     * Set before the asynchronous premium check starts. While it is true, over-limit delays take
     * the else branch and go to the control view like any other delay.
     */
    var isCheckingPremiumStatus = false

    val engineListener: Engine.EngineListener = object : Engine.EngineListener {
        override fun onOutOfMemoryError() {
            listener?.onOutOfMemory()
        }

        override fun onSettingDelay(delayInMillis: Double) {
            // The delay that starts a premium check is not sent to the control view.
            if (delayInMillis > VideoDelay.freeDelayTime && !isCheckingPremiumStatus) {
                isCheckingPremiumStatus = true
                // For a premium user the callback does nothing. Otherwise the UI work is posted
                // with runOnUiThread so it runs on the main thread whatever thread delivers the
                // result.
                VideoDelay.instance.isPremium {
                    if (!it) {
                        isOpeningPaywall = true
                        activity.runOnUiThread {
                            // The delay is stopped before PaywallActivity is launched.
                            listener?.onStopDelay()
                            PaywallActivity.start(activity)
                        }
                    }
                }
            } else {
                delayAndSlowmotioNView.settingDelay(delayInMillis)
            }
        }

        override fun onDelaySet(delayInMillis: Double) {
            delayAndSlowmotioNView.delaySet(delayInMillis)
        }

        override fun startedRecording(filePath: String) {
            Log.d(TAG, "startedRecording adb pull $filePath")
            listener?.onStartedRecording(filePath)
        }

        override fun stoppedRecording(filePath: String) {
            listener?.onStoppedRecording(filePath)
            Log.d(TAG, "stoppedRecording adb pull $filePath")
        }

        override fun onReset() {
            delayAndSlowmotioNView.reset()
        }

        override fun onSlowmotionStartRecording() {
            delayAndSlowmotioNView.slowmotionStartRecording()
            soundPLayer.start()
        }

        // Each progress tick updates the bar, the sound player's percent and the shown delay, in
        // that order.
        override fun onSlowmotionRecording(percentComplete: Int, delayInMillis: Double) {
            delayAndSlowmotioNView.slowmotionRecording(percentComplete)
            soundPLayer.percent = percentComplete
            delayAndSlowmotioNView.delaySet(delayInMillis)
        }

        override fun onSlowmotionReplay(percentComplete: Int) {
            delayAndSlowmotioNView.slowmotionReplay(percentComplete)
            soundPLayer.percent = percentComplete
        }

        override fun onSlowmotionStopRecording() {
            delayAndSlowmotioNView.slowmotionStopRecording()
            // Ending the recording switches the sound player into replay.
            soundPLayer.replay()
        }

        override fun onSlowmotionReplayEnd() {
            slowmotionCounter--
            Log.d(TAG, "onSlowmotionReplayEnd")
            // isOpeningPaywall keeps later replay ends from launching the paywall a second time.
            if (slowmotionCounter < 0 && !isOpeningPaywall) {
                isOpeningPaywall = true
                activity.runOnUiThread {
                    listener?.setDelayMode()
                    PaywallActivity.start(activity)
                }
            }
        }

    }

}
