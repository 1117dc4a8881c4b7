/*
 * Shows a live camera or MJPEG network feed after passing each frame through an Engine that can
 * delay it, slow it down or record it, and routes the controls, paywall and banner logic to the
 * engine and the views. Frames follow one of three paths. MJPEG frames are JPEG-decoded into the
 * output ImageView. Raw camera frames go through the engine to the detector overlay and to a
 * YUVConverter, whose bitmaps reach the same ImageView. With compressed frames on, the camera
 * feeds an Encoder surface, and encoded frames are delayed on the engine's handler, decoded onto
 * decoderTexture and, while recording, written to MP4 by a Muxer. onResume picks and starts the
 * source, onPause tears it down in a fixed order, and the viewTransformer, cameraData and codec
 * fields are shared state that stopCapturingMjpeg, releaseCodecs and onPause reset.
 */
package co.obdato.mirrorcoach.ui.mainscene

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import obdato.co.cameraview.CameraView
import obdato.co.cameraview.CameraViewListener
import obdato.co.cameraview.dtos.CameraData
import obdato.co.cameraview.dtos.CameraDirection
import obdato.co.cameraview.dtos.CameraFrame
import obdato.co.mirrorcoach.R
import obdato.co.mjpegcapture.MjpegStream

import co.obdato.mirrorcoach.PaywallActivity
import co.obdato.mirrorcoach.application.VideoDelay
import co.obdato.mirrorcoach.detector.DetectorOverlay
import co.obdato.mirrorcoach.dto.ViewSizeData
import co.obdato.mirrorcoach.engine.Decoder
import co.obdato.mirrorcoach.engine.EncodedData
import co.obdato.mirrorcoach.engine.Encoder
import co.obdato.mirrorcoach.engine.Engine
import co.obdato.mirrorcoach.engine.EngineMode
import co.obdato.mirrorcoach.engine.FrameData
import co.obdato.mirrorcoach.engine.ImageViewTransformer
import co.obdato.mirrorcoach.enums.Renderer
import co.obdato.mirrorcoach.enums.Rotations
import co.obdato.mirrorcoach.recorders.Muxer
import co.obdato.mirrorcoach.repos.FilesRepo
import co.obdato.mirrorcoach.repos.SharedPrefsRepo
import co.obdato.mirrorcoach.ui.settingsscene.SettingsActivity
import co.obdato.mirrorcoach.yuvconverters.YUVConverter

import java.io.ByteArrayInputStream

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Activity that owns the engine, the view model and every capture source; it implements the
 * permission-result callback so that a storage grant can resume the record action.
 */
class MainActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback
{

    // Frame from the last preview start; the grid control starts the detector only when this is
    // non-null, so detection cannot begin before a camera preview has started.
    private var cameraFrame: CameraFrame? = null
    // Used by compressed-mode recording: the encoder callback reads it on the engine thread to
    // create and feed the muxer, and onPause checks it so an open file is finished.
    var isRecording = false
    var cameraData: CameraData? = null

    // api, width and height are copied from the frame in onPreviewStarted; width and height size
    // the Encoder and Decoder, and all three appear in the info text. tvCounter counts converted
    // frames since the last onOpened.
    var api = 0
    var width = 0
    var height = 0
    var tvCounter = 0


    lateinit var engine: Engine
    lateinit var viewModel: MainViewModel
    // views
    lateinit var cameraView: CameraView
    lateinit var decoderTexture: TextureView // for displaying decoded frames when compressed frames are on
    private lateinit var viewSizeData: ViewSizeData
    var yuvConverter: YUVConverter? = null

    var renderer = Renderer.native
    // Time of the previous converted frame, used to derive the UI frame rate; frames 40 ms apart
    // give 1000 / 40 = 25.0 uiFps.
    var prevTs = System.currentTimeMillis()

    // vars
    var compressedFrames = SharedPrefsRepo.compressedFrames
    // Takes the preference value only for uncompressed camera sessions; onOpened forces it to
    // false when compressed frames are on. Here it is only shown in the info text.
    var experimentalDelay = false
    var showInfo = false

    private var videoThread: Thread? = null

    // decoder vars
    var encoder: Encoder? = null
    var decoder: Decoder? = null
    var viewTransformer: ImageViewTransformer? = null
    // Created lazily on the engine thread by the first delayed encoded frame while recording, and
    // nulled by toggleRecording after stop, so the next recording opens a new file.
    var muxer: Muxer? = null
    private var mjpegStream: MjpegStream? = null
    // Format last reported by the encoder; releaseCodecs clears it together with the codecs.
    var encoderFormat: MediaFormat? = null

    // Builds the object graph and wires the listeners: engine events go to the view model, and
    // control, slider and camera events come back to this activity. No camera or stream is opened
    // here; onResume does that.
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)


        setContentView(R.layout.activity_main)

        decoderTexture = findViewById(R.id.decoderTexture)
        cameraView = findViewById(R.id.cameraView)
        videoThread = Thread()
        videoThread?.start()


        engine = Engine()
        viewModel = MainViewModel(this)
        viewModel.listener = viewModelListener

        findViewById<ControlsView>(R.id.controlsView).listener = controlsListener

        cameraView.addCallback(cameraViewListener)

        // The touch button toggles the engine's delay setting after offering an interstitial;
        // onPaywall is ignored while a paywall is already opening, so repeated callbacks start
        // only one paywall.
        findViewById<DelayAndSlowmotionControls>(R.id.delayAndSlowmotionControls).listener = (
            object : DelayAndSlowmotionControls.DelayAndSlowmotionListener
            {
                // delay
                override fun onTouchBtnClick()
                {
                    viewModel.showInterstitial(this@MainActivity)
                    engine.toggleSettingDelay()
                }

                override fun onPaywall()
                {
                    if (!viewModel.isOpeningPaywall)
                    {
                        openPaywall()
                    }
                }
            })

        engine.listener = viewModel.engineListener

        viewModel.delayAndSlowmotioNView = findViewById(R.id.delayAndSlowmotionControls)

        // One slider drives several values, and the target is chosen on each change in this order:
        // detector sensitivity, then slow-motion speed, then zoom.
        findViewById<SliderView>(R.id.sliderView).listener = (object :
            SliderView.SliderViewListener
        {
            override fun onProgressChanged(progress: Int)
            {
                // While the paywall is opening, slider changes are dropped until onResume clears
                // the flag.
                if (viewModel.isOpeningPaywall)
                {
                    return
                }

                // The change is applied inside the premium-status callback, so it takes effect
                // only when that callback runs.
                VideoDelay.instance.isPremium { _ ->
                    val detectorOverlay = findViewById<DetectorOverlay>(R.id.detectorOverlay)

                    if (detectorOverlay.visibility == View.VISIBLE)
                    {
                        detectorOverlay.sensitivity = progress
                    } else if (engine.mode == EngineMode.slowmotion)
                    {
                        engine.setSlowmotion(progress)
                    } else
                    {
                        val cameraData = cameraData
                        if (compressedFrames && cameraData != null)
                        {
                            // In compressed mode, zoom is a texture scale: scale = progress / 25 +
                            // 1, so progress 0 gives 1x, 50 gives 3x and 100 gives 5x, applied
                            // with the current screen rotation.
                            val step = 25f
                            val scale = progress / step + 1f
                            val rotation =
                                findViewById<ControlsView>(R.id.controlsView).screenRotation
                            updateDecodeTexture(cameraData, scale, rotation)
                        } else
                        {
                            // Camera frames without compression, and MJPEG frames, are zoomed by
                            // the transformer; the safe call does nothing while no source has
                            // built one.
                            viewTransformer?.setZoom(progress)
                        }
                    }
                }
            }
        })

        // Touching the scroll view keeps the controls visible; returning false leaves the event
        // unconsumed, so scrolling still works.
        findViewById<ScrollView>(R.id.scrollv).setOnTouchListener { _, _ ->
            findViewById<ControlsView>(R.id.controlsView).restartAutoHide()
            false
        }

        viewModel.initBanner(
            this,
            findViewById(R.id.bannerContainer),
            findViewById(R.id.bannerBtn)
        )

        // Premium users have both banner views hidden; other users see the banner button, which
        // opens the store page.
        VideoDelay.instance.isPremium { premiumStatus ->
            if (premiumStatus)
            {
                findViewById<Button>(R.id.bannerBtn).visibility = View.GONE
                findViewById<FrameLayout>(R.id.bannerContainer).visibility = View.GONE
            }
            else
            {
                findViewById<Button>(R.id.bannerBtn).visibility = View.VISIBLE

                findViewById<Button>(R.id.bannerBtn).setOnClickListener {
                    viewModel.goToPlayStorePro(this)
                }
            }
        }
    }

    // Re-reads the preferences that the settings screen may have changed, restarts the frame
    // source and reapplies the premium state, since onPause tore them down.
    override fun onResume()
    {
        super.onResume()

        // Three seconds after returning, the paywall and premium-check flags are cleared, which
        // enables the slider and the paywall triggers again.
        lifecycleScope.launch {
            delay(3000) // 3 seconds
            viewModel.isOpeningPaywall = false
            viewModel.isCheckingPremiumStatus = false
        }

        val mjpegUrl = SharedPrefsRepo.mjpegUrl
        // Re-read because settings may have switched modes; the decoder texture is visible only
        // for compressed frames.
        compressedFrames = SharedPrefsRepo.compressedFrames
        decoderTexture.visibility = if (compressedFrames) View.VISIBLE else View.GONE
        engine.recordBuffer = SharedPrefsRepo.recordBuffer
        findViewById<ControlsView>(R.id.controlsView).autoHideMenu = SharedPrefsRepo.autoHideMenu

        Log.d(
            TAG,
            "onResume start $mjpegUrl ${Thread.currentThread().name}"
        )

        // clear the edge detector
        findViewById<DetectorOverlay>(R.id.detectorOverlay).visibility = View.GONE

        // Non-premium users get a timer that opens the paywall when it finishes; premium users
        // also have the loaded banner removed through the view model.
        VideoDelay.instance.isPremium { premiumStatus ->
            if (premiumStatus)
            {
                findViewById<Button>(R.id.bannerBtn).visibility = View.GONE
                findViewById<FrameLayout>(R.id.bannerContainer).visibility = View.GONE
                viewModel.removeBanner()
            }
            else
            {
                // open paywall after 10 minutes
                object : CountDownTimer(600000, 600000)
                {
                    override fun onTick(millisUntilFinished: Long)
                    {
                    }

                    override fun onFinish()
                    {
                        // Skipped when a paywall is already opening, so two paywall activities are
                        // not stacked.
                        if (viewModel.isOpeningPaywall)
                        {
                            return
                        }

                        openPaywall()
                    }
                }.start()
            }
        }

        // A saved MJPEG URL wins over the camera only when auto-start is enabled; otherwise the
        // camera opens with the saved direction, preview size and camera API.
        if (mjpegUrl.isNotEmpty() && SharedPrefsRepo.autoStartMjpeg)
        {
            SharedPrefsRepo.mjpegUrl = mjpegUrl
            startCapturingMjpeg(mjpegUrl)
        } else
        {
            // start camera
            cameraView.openCamera(
                SharedPrefsRepo.cameraDirection,
                SharedPrefsRepo.previewSize.width,
                SharedPrefsRepo.previewSize.height,
                SharedPrefsRepo.api
            )
        }

        findViewById<DelayAndSlowmotionControls>(R.id.delayAndSlowmotionControls).reinit()

        viewModel.resume()

        showInfo = SharedPrefsRepo.showInfo
        findViewById<TextView>(R.id.infoTV).visibility =
            if (showInfo) View.VISIBLE else View.GONE

        viewModel.showInterstitial(this)

        Log.d(TAG, "onResume end")
    }

    // Teardown order: the stream and the converter stop producing frames, a compressed recording
    // is finished while the muxer and codecs still exist, the codecs are released, and then the
    // camera closes and the engine stops. The detector, slider and controls views are paused last.
    override fun onPause()
    {
        super.onPause()

        stopCapturingMjpeg()
        yuvConverter?.stopConverter()
        // A compressed recording is stopped, so its muxer finishes the file before the codecs go.
        if (isRecording) toggleRecording()
        releaseCodecs()


        cameraView.closeCamera { Log.d(TAG, "camera was closed") }
        engine.stop()
        viewTransformer = null


        findViewById<DetectorOverlay>(R.id.detectorOverlay).deinit()
        findViewById<DetectorOverlay>(R.id.detectorOverlay).visibility = View.GONE
        findViewById<SliderView>(R.id.sliderView).onPause()
        findViewById<ControlsView>(R.id.controlsView).onPause()
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // The sound player came with this activity's view model, so its tone generator goes too.
        viewModel.soundPLayer.toneG?.release()
        viewModel.soundPLayer.toneG = null
    }

    // Starts a network MJPEG stream. Frames arrive in the stream callback, pass through the engine
    // for delay and are JPEG-decoded into the output ImageView. Errors are shown as a toast on the
    // UI thread, and a callback that carries both a frame and an error has both handled.
    fun startCapturingMjpeg(url: String)
    {
        mjpegStream = MjpegStream()
        findViewById<ControlsView>(R.id.controlsView).startStreaming()
        // Local to this stream, so the remembered delay is restored once per stream start, on the
        // first frame the engine returns.
        var firstFrame = true

        mjpegStream?.startStream(url) { frame, error ->
            error?.let {
                runOnUiThread {
                    Log.e(TAG, error.toString())
                    Toast.makeText(this, error.message.toString(), Toast.LENGTH_LONG).show()
                }
            }

            frame?.let {

                // The transformer is built from the first frame's size, because the stream reports
                // its dimensions only with frames; stopCapturingMjpeg nulls it so the next stream
                // builds one for its own size.
                if (viewTransformer == null)
                {
                    SharedPrefsRepo.mjpegUrl = url
                    viewSizeData = ViewSizeData.createImageData(windowManager.defaultDisplay, it.width, it.height)

                    viewTransformer = ImageViewTransformer(
                        findViewById(R.id.outputImageView),
                        viewSizeData,
                        decoderTexture,
                        null
                    )
                }

                // copyOf gives the engine its own array, separate from the one held by the
                // stream's frame object.
                val frameData = FrameData(
                    it.data.copyOf(),
                    it.width,
                    it.height,
                    System.currentTimeMillis(),
                    true
                )

                // When processFrame returns null, nothing is drawn and firstFrame stays true.
                engine.processFrame(frameData)?.let {

                    if (firstFrame)
                    {
                        firstFrame = false

                        if (SharedPrefsRepo.rememberDelay)
                        {
                            val lastDelay = SharedPrefsRepo.delayTime
                            Log.d(TAG, "firstFrame lastDelay: $lastDelay")
                            engine.setDelayWithTime(lastDelay)
                        }
                    }

                    // decode data
                    val bmp =
                        BitmapFactory.decodeStream(ByteArrayInputStream(it.data))
                    // A null bitmap means the returned bytes did not decode as an image, and the
                    // user gets a toast instead.
                    bmp?.let { bitmap ->
                        displayBitmap(bitmap)
                    } ?: run {

                        runOnUiThread {
                            Toast.makeText(this, "Empty data!", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    // Stopping also drops the transformer, so whichever source starts next (the camera's onOpened
    // or the next MJPEG frame) creates a fresh one.
    private fun stopCapturingMjpeg()
    {
        // stop old one
        mjpegStream?.stopStream()
        mjpegStream = null
        viewTransformer = null
        findViewById<ControlsView>(R.id.controlsView).stopStreaming()
    }

    // Called from converter and stream callbacks, so all view work is posted to the UI thread; the
    // transformer's zoom and flip are applied before the bitmap is set.
    fun displayBitmap(bitmap: Bitmap)
    {

        runOnUiThread {

            viewTransformer?.zoomAndFlipImageView()
            findViewById<ImageView>(R.id.outputImageView).setImageBitmap(bitmap)
            findViewById<ImageView>(R.id.outputImageView).invalidate()
        }
    }

    // The flag is raised before the start, so the slider and the other triggers ignore input until
    // onResume clears it three seconds after returning.
    fun openPaywall()
    {
        viewModel.isOpeningPaywall = true
        PaywallActivity.start(this)
    }

    // Handles the control bar: visibility changes shift the slider, and each control click first
    // offers an interstitial and restarts the auto-hide timer.
    val controlsListener = object : ControlsView.ControlsViewListener
    {
        override fun onVisibility(controlsVisible: Boolean)
        {
            val layoutParams =
                findViewById<SliderView>(R.id.sliderView).layoutParams as ViewGroup.MarginLayoutParams
            val margin = layoutParams.bottomMargin
            val left = resources.getDimensionPixelSize(R.dimen.sliderMarginLeft)
            val right = resources.getDimensionPixelSize(R.dimen.sliderMarginRight)
            // When the controls hide, the left margin is set equal to the right one; when they
            // show, the left-margin dimension is used. The bottom margin is kept.
            layoutParams.setMargins(if (!controlsVisible) right else left, 0, right, margin)
            findViewById<SliderView>(R.id.sliderView).requestLayout()
        }

        override fun onControl(control: Controls)
        {
            // must find a good place to show ad
            viewModel.showInterstitial(this@MainActivity)

            // got a click
            findViewById<ControlsView>(R.id.controlsView).restartAutoHide()

            when (control)
            {
                // Codecs are released before reopening, so processCompressedFrames builds a new
                // encoder for the new camera instead of returning on its encoder != null check.
                Controls.camera ->
                {
                    // release encoder and decoder
                    releaseCodecs()

                    if (mjpegStream == null)
                    {
                        // toggle back and front camera
                        val direction = viewTransformer?.toggleDirection() ?: CameraDirection.front
                        // The direction comes from the transformer's toggle; with no transformer
                        // yet, the front camera is opened.
                        cameraView.openCamera(
                            direction,
                            SharedPrefsRepo.previewSize.width,
                            SharedPrefsRepo.previewSize.height,
                            SharedPrefsRepo.api
                        )
                    } else
                    {
                        // While streaming, this control leaves MJPEG and returns to the saved
                        // camera direction rather than toggling.
                        stopCapturingMjpeg()
                        cameraView.openCamera(
                            SharedPrefsRepo.cameraDirection,
                            SharedPrefsRepo.previewSize.width,
                            SharedPrefsRepo.previewSize.height,
                            SharedPrefsRepo.api
                        )
                    }
                }

                // The engine is put back in delay mode before settings open, so the control bar
                // matches the engine when the user returns.
                Controls.settings ->
                {
                    engine.setDelayMode()
                    findViewById<ControlsView>(R.id.controlsView).engineMode = EngineMode.delay
                    SettingsActivity.startSettings(this@MainActivity)
                }
                // Before Android 10, recording needs storage write permission; without it a
                // request is made, and the grant handler retries toggleRecording.
                Controls.record ->
                {
                    VideoDelay.instance.isPremium { _ ->
                        if (hasWritePermissions())
                        {
                            toggleRecording()
                        } else
                        {
                            requestWrite()
                        }
                    }
                }
                Controls.volume ->
                {
                    DialogVolume.show(this@MainActivity, viewModel.soundPLayer)
                }
                Controls.stream ->
                {
                    // stop old one
                    stopCapturingMjpeg()

                    // The running stream is stopped before the dialog opens; on confirm the camera
                    // closes and the new URL is started and saved.
                    DialogMjpeg.showDialog(this@MainActivity) {

                        cameraView.closeCamera { Log.d(TAG, "camera was closed") }
                        viewTransformer = null

                        startCapturingMjpeg(it)
                        SharedPrefsRepo.mjpegUrl = it
                    }
                }

                // Delays up to freeDelayTime apply directly; longer ones need premium, otherwise
                // the paywall opens and the delay is not set.
                Controls.delay ->
                {
                    DialogSetDelay.showDialog(this@MainActivity) { delay ->

                        // check if delay is more than the free delay time and if user is premium
                        if (delay > VideoDelay.Companion.freeDelayTime)
                        {
                            VideoDelay.instance.isPremium { premiumStatus ->

                                if (!premiumStatus)
                                {
                                    openPaywall()
                                } else
                                {
                                    engine.setDelayWithTime(delay)
                                }
                            }
                        } else
                        {
                            engine.setDelayWithTime(delay)
                        }
                    }
                }

                Controls.reset ->
                {
                    engine.reset()
                }
                // The rotation is toggled on the transformer and copied to the controls and the
                // detector; with no transformer, both fall back to r0.
                Controls.rotation ->
                {
                    findViewById<ControlsView>(R.id.controlsView).screenRotation =
                        viewTransformer?.toggleRotation() ?: Rotations.r0
                    findViewById<DetectorOverlay>(R.id.detectorOverlay).rotations = (
                        viewTransformer?.rotation ?: Rotations.r0
                    )

                    // update decodeTexture
                    val cameraData = cameraData ?: return
                    // Reached only when camera data exists: the rotation is saved and the decoder
                    // texture is recomputed at scale 1.
                    val rotation = findViewById<ControlsView>(R.id.controlsView).screenRotation
                    SharedPrefsRepo.rotation = rotation
                    updateDecodeTexture(cameraData, 1f, rotation)
                }

                // For non-premium users the view model's slow-motion counter is set before the
                // mode toggles; the slider then shows the slow-motion value or, back in delay
                // mode, the zoom.
                Controls.slowmotion ->
                {
                    VideoDelay.instance.isPremium { premiumStatus ->
                        if (!premiumStatus)
                        {
                            viewModel.slowmotionCounter = 8
                        }

                        findViewById<ControlsView>(R.id.controlsView).engineMode = (
                            engine.toggleMode()
                        )
                        if (engine.mode == EngineMode.slowmotion)
                        {
                            findViewById<SliderView>(R.id.sliderView).setProgress(engine.getSlowmotion())
                        } else
                        {
                            findViewById<SliderView>(R.id.sliderView).setProgress(viewTransformer?.getZoom() ?: 0)
                        }
                    }
                }

                // Toggles the detector overlay: hiding deinitialises it and sets the slider to 0,
                // while showing needs a started preview and resets the zoom before laying the grid
                // over the frame.
                Controls.grid ->
                {
                    // stop tracking
                    if (findViewById<DetectorOverlay>(R.id.detectorOverlay).visibility == View.VISIBLE)
                    {
                        findViewById<DetectorOverlay>(R.id.detectorOverlay).deinit()
                        findViewById<DetectorOverlay>(R.id.detectorOverlay).visibility = View.GONE

                        findViewById<SliderView>(R.id.sliderView).setProgress(0)
                    } else
                    {
                        // start tracking
                        cameraFrame?.let {
                            // set slider back to 50
                            findViewById<DetectorOverlay>(R.id.detectorOverlay).visibility = View.VISIBLE
                            findViewById<SliderView>(R.id.sliderView).setProgress(50)
                            viewTransformer?.setZoom(0)

                            // The grid uses the saved columns, rows and camera direction plus the
                            // current rotation, so it lines up with the displayed image.
                            findViewById<DetectorOverlay>(R.id.detectorOverlay).update(
                                it,
                                viewSizeData,
                                SharedPrefsRepo.gridColumns,
                                SharedPrefsRepo.gridRows,
                                SharedPrefsRepo.cameraDirection,
                                viewTransformer?.rotation ?: Rotations.r0
                            )
                        }
                    }
                }
            }
        }
    }

    // Fits the decoded video into decoderTexture while keeping the preview's aspect ratio, then
    // mirrors it for the front camera and flips it vertically for r90. Example: a 1920x1080
    // texture and a 1280x720 preview give aspectRatio 0.5625, screenRatio 0.5625, multiplier 1, a
    // scaled size of 1920x1080 and offsets of 0; with the front camera, scaleX becomes -1 and
    // xOffset 1920.
    fun updateDecodeTexture(
        cameraData: CameraData,
        scale: Float = 1f,
        rotation: Rotations,
    )
    {
        // calculate texture transforms to match aspect ratios
        val transform = Matrix()
        decoderTexture.getTransform(transform)
        val decoderTextureWidth: Float = decoderTexture.width.toFloat()
        val decoderTextureHeight: Float = decoderTexture.height.toFloat()

        // Preview height over width; previewSize must be set, because the !! throws otherwise.
        val aspectRatio = cameraData.previewSize!!.height.toFloat() / cameraData.previewSize!!.width.toFloat()
        val screenRatio = decoderTextureHeight / decoderTextureWidth
        Log.d(TAG, "aspectRatio $aspectRatio, screen: $screenRatio")
        val fitWidth = decoderTextureWidth * aspectRatio
        // The slider scale is combined with the ratio of the preview ratio to the texture ratio,
        // so equal ratios at scale 1 give a multiplier of 1.
        val scaleMultiplier = scale * aspectRatio / screenRatio
        val scaledWidth: Float
        val scaledHeight: Float

        // Chooses which side limits the fit: when the texture is taller than the width-fitted
        // height, width drives the size; otherwise height does, and width follows the preview's
        // aspect ratio.
        if (decoderTextureHeight > fitWidth)
        {
            scaledWidth = decoderTextureWidth * scaleMultiplier
            scaledHeight = fitWidth * scaleMultiplier
        } else
        {
            scaledHeight = decoderTextureHeight * scaleMultiplier
            scaledWidth = scaledHeight / aspectRatio
        }

        var xOffset = (decoderTextureWidth - scaledWidth) / 2f
        var yOffset = (decoderTextureHeight - scaledHeight) / 2f
        var flipX = 1f
        var flipY = 1f

        // flip if needed
        if (cameraData.direction == CameraDirection.front)
        {
            // A negative x scale mirrors around the left edge, so the offset moves to the opposite
            // side to bring the image back into view; an offset of 0 on a 1920-wide texture
            // becomes 1920.
            flipX = -1f
            xOffset = decoderTextureWidth - xOffset
        }

        // flip if needed
        if (rotation == Rotations.r90)
        {
            // The same idea vertically for r90: flipping around the top edge needs the offset
            // mirrored to decoderTextureHeight - yOffset.
            flipY = -1f
            yOffset = decoderTextureHeight - yOffset
        }

        // calculate final transform
        val scaleX = flipX * scaledWidth / decoderTextureWidth
        // Scales are relative to the texture size, because the matrix applies to content already
        // stretched to the view.
        val scaleY = flipY * scaledHeight / decoderTextureHeight

        // Kept in fields so the last computed scale can be read after this method returns.
        compressedScaleX = scaleX
        compressedScaleY = scaleY

        // Scale first and then translate, so the offsets are in view pixels and are not scaled
        // themselves.
        transform.setScale(scaleX, scaleY)
        transform.postTranslate(xOffset, yOffset)
        decoderTexture.setTransform(transform)
    }

    // The encoder and decoder are only created on API 23 and newer, because onPreviewStarted calls
    // processCompressedFrames only there, so the release sits behind the same guard. Nulling them
    // lets the next preview start build fresh codecs.
    fun releaseCodecs()
    {
        encoderFormat = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            encoder?.release()
            encoder = null

            decoder?.release()
            decoder = null
        }
    }

    // Receives camera lifecycle and frame callbacks: onOpened prepares scaling and the frame path,
    // onPreviewStarted records the frame size and sets up compressed mode, and onPreviewFrame
    // feeds uncompressed frames.
    val cameraViewListener = object : CameraViewListener
    {

        override fun onError(description: String?, error: Error?, exception: Exception?)
        {
            Log.e(TAG, "onError $description, ${error?.message}, ${exception?.message}")

            // Errors whose description mentions stopRecording are only logged; every other error
            // goes to the engine's out-of-memory handler.
            if (description?.contains("stopRecording") == true)
            {
                return
            }

            engine.outOfMemoryHandler()
        }

        override fun onRejectedPermission()
        {
        }

        // Runs on each camera open, including direction toggles, so the scaling data, the
        // transformer and cameraData are rebuilt for the new preview size.
        override fun onOpened(cameraData: CameraData)
        {
            // create data for scaling
            viewSizeData = ViewSizeData.createImageData(
                windowManager.defaultDisplay,
                cameraData.previewSize!!.width,
                cameraData.previewSize!!.height
            )
            // Shared through the application's camera data repo, for reads from outside this
            // activity.
            VideoDelay.instance.cameraDataRepo.data = cameraData

            viewTransformer = ImageViewTransformer(
                findViewById(R.id.outputImageView),
                viewSizeData,
                decoderTexture,
                cameraData
            )

            val previewSize = cameraData.previewSize!!
            this@MainActivity.cameraData = cameraData
            val compressedFrames = SharedPrefsRepo.compressedFrames

            // Compressed mode draws on decoderTexture, so the detector and the rotation button are
            // hidden and the texture starts unrotated; the YUV converter and its controls are only
            // set up otherwise.
            if (compressedFrames)
            {
                experimentalDelay = false

                runOnUiThread {
                    findViewById<DetectorOverlay>(R.id.detectorOverlay).visibility = View.GONE
                    findViewById<Button>(R.id.controlsRotationBtn).visibility = View.GONE
                    updateDecodeTexture(cameraData, 1f, Rotations.r0)
                }
            } else
            {
                // create yuv converter; the one of the previous camera is stopped first
                yuvConverter?.stopConverter()
                // Sized to the preview, so frame bytes convert at the resolution the camera
                // delivers.
                yuvConverter = YUVConverter(
                    this@MainActivity,
                    previewSize.width,
                    previewSize.height
                )

                experimentalDelay = SharedPrefsRepo.experimentalDelay

                runOnUiThread {
                    // show slider and rotation controls
                    findViewById<SliderView>(R.id.sliderView).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.sliderBtn).visibility = View.VISIBLE
                    findViewById<Button>(R.id.controlsRotationBtn).visibility = View.VISIBLE
                }
            }

            renderer = SharedPrefsRepo.renderer
            tvCounter = 0

            Log.d(TAG, "onOpened will add listener")
            // The listener is attached after the branch; in compressed mode, yuvConverter keeps
            // whatever value it already had.
            yuvConverter?.listener = (object :
                YUVConverter.YUVConverterListener
            {


                // Called for each converted frame: it displays the bitmap and builds the info
                // text, counting frames for the refresh rate.
                override fun onConvertedFrame(bitmap: Bitmap, convertionTime: Long)
                {
                    tvCounter++

                    val fps = cameraView.fps
                    val avFps = cameraView.averageFps

                    displayBitmap(bitmap)

                    runOnUiThread {
                        val ts = System.currentTimeMillis()
                        val took = ts - prevTs
                        prevTs = ts

                        // convertionTime is multiplied by 1e-6 to print milliseconds from a
                        // nanosecond count; 8,000,000 becomes 8ms.
                        val frameProcessingTime =
                            (convertionTime).toDouble() * 1e-6
                        val info =
                            "API: $api render: ${renderer.description} expDelay: $experimentalDelay $width x $height " + String.format(
                                "fps: %.1f avFps: %.1f uiFps: %.1f processing: %.0fms",
                                fps,
                                avFps,
                                1000 / took.toDouble(),
                                frameProcessingTime
                            )

                        // The text is updated only on every eleventh converted frame, and only
                        // when info display is enabled.
                        if (showInfo && tvCounter % 11 == 0)
                        {
                            findViewById<TextView>(R.id.infoTV).text = info
                        }
                    }
                }
            })

            // set editing buttons
            findViewById<ControlsView>(R.id.controlsView).setDirection(cameraData.direction)
            findViewById<SliderView>(R.id.sliderView).setProgress(viewTransformer?.getZoom() ?: 0)
        }

        // Stores the frame size and API that the encoder, decoder and info text use, then restores
        // the remembered delay.
        override fun onPreviewStarted(frame: CameraFrame)
        {
            Log.d(TAG, "onPreviewStarted")
            cameraFrame = frame
            width = frame.width
            height = frame.height
            api = frame.api

            viewModel.updateCamera(cameraView, api)

            if (SharedPrefsRepo.rememberDelay)
            {
                val lastDelay = SharedPrefsRepo.delayTime
                Log.d(TAG, "lastDelay: $lastDelay")
                engine.setDelayWithTime(lastDelay)
            }

            // Compressed frames use codec classes that are only set up from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                processCompressedFrames()
            }
        }

        // Sets up compressed mode once per codec lifetime. An Encoder of the preview size is
        // attached to the camera as an extra surface, and each encoded frame is passed through the
        // engine on its handler. The delayed data is then decoded onto decoderTexture, and muxed
        // while recording.
        fun processCompressedFrames()
        {
            if (!SharedPrefsRepo.compressedFrames)
            {
                return
            }

            // A repeated preview start keeps the existing encoder; releaseCodecs clears it so a
            // new one can be built.
            if (encoder != null)
            {
                return
            }

            compressedFrames = true
            encoder = Encoder(
                this@MainActivity.width,
                this@MainActivity.height,
                object : Encoder.Listener
                {

                    override fun onEncodedFrame(encodedData: EncodedData)
                    {
                        // Frames that arrive before the encoder has a format are dropped; the
                        // format also configures the decoder and the muxer.
                        val mediaFormat = encoder?.getMediaFormat() ?: return
                        encoderFormat = mediaFormat
                        // Read on the encoder callback thread; the posted block returns early when
                        // it is null.
                        val surfaceTexture = decoderTexture.surfaceTexture
                        val frameData = FrameData(
                            encodedData.data,
                            this@MainActivity.width,
                            this@MainActivity.height,
                            encodedData.pts,
                            false
                        )

                        // decoding and displaying the frame happens inside Decoder()
                        engine.handler.post {

                            // The engine work runs on its handler, so processFrame is called on
                            // that thread; null output means nothing is passed on.
                            engine.processFrame(frameData)?.let {
                                val data = it.data ?: return@post
                                surfaceTexture ?: return@post

                                // The decoder is created lazily and initialised against
                                // decoderTexture's surface; until isReady turns true, each frame
                                // is dropped and init is retried on the next one.
                                if (decoder == null)
                                {
                                    Log.d(TAG, "Decoder()")
                                    decoder = Decoder()
                                }

                                decoder?.let { decoder ->

                                    if (!decoder.isReady)
                                    {
                                        decoder.setSurface(Surface(decoderTexture.surfaceTexture))
                                        decoder.init(this@MainActivity.width, this@MainActivity.height, mediaFormat)
                                    }

                                    if (!decoder.isReady)
                                    {
                                        Log.d(TAG, "decoder not ready")
                                        return@post
                                    }

                                    // send frame to decoder
                                    decoder.addByteArray(data, it.timestamp)

                                    // The muxer is created with the first delayed frame after
                                    // recording starts, so the file begins with delayed content
                                    // and takes the device angle of that moment.
                                    if (isRecording)
                                    {
                                        if (muxer == null)
                                        {
                                            // on which degree device is held; landscape is reversed for the back camera
                                            var orientation = VideoDelay.instance.currentOrientation
                                            val cameraDirection = cameraView.cameraData?.direction

                                            val pair =
                                                Pair(orientation, cameraDirection)
                                            // For the back camera, 90 and 270 are swapped; other
                                            // angles and the front camera keep their value, so a
                                            // back camera held at 90 records as 270.
                                            if (pair == Pair(
                                                    90,
                                                    CameraDirection.back
                                                )
                                            )
                                            {
                                                orientation = 270
                                            } else if (pair == Pair(
                                                    270,
                                                    CameraDirection.back
                                                )
                                            )
                                            {
                                                orientation = 90
                                            }

                                            val file =
                                                FilesRepo.createFile(this@MainActivity, "mp4")

                                            muxer = Muxer(
                                                mediaFormat,
                                                null,
                                                file.path,
                                                orientation
                                            )
                                            // When the muxer stops, its file is added to the media
                                            // store through FilesRepo.
                                            muxer?.onStop = { absPath ->

                                                Log.d(TAG, "Muxer stop, $absPath")
                                                FilesRepo.saveToMedia(
                                                    absPath,
                                                    this@MainActivity
                                                )
                                            }
                                        }

                                        if (isRecording)
                                        {

                                            // The packet's payload and buffer info are replaced
                                            // with the engine's delayed data, at offset 0 and size
                                            // data.size, keeping the pts and flags of the current
                                            // encoded frame.
                                            encodedData.data = data
                                            encodedData.info.set(
                                                0,
                                                data.size,
                                                encodedData.pts,
                                                encodedData.info.flags
                                            )
                                            muxer?.addVideoFrame(encodedData)
                                        }
                                    }
                                }
                            }
                        }
                    }
                })

            // Adding the encoder's input surface to the camera is what feeds the encoder from then
            // on.
            cameraView.addSurface(this@MainActivity.encoder!!.surface)
        }

        override fun onPreviewFrame(frame: CameraFrame)
        {
            // send data to detector
            if (compressedFrames)
            {
                // In compressed mode frames reach the engine through the encoder surface, so raw
                // frames are ignored here.
                return
            }

            // Uncompressed frames get the current time as their timestamp; the engine's output
            // goes to the detector and to the async converter, whose result onConvertedFrame
            // displays.
            frame.data?.let {
                engine.processFrame(
                    FrameData(it, frame.width, frame.height, System.currentTimeMillis(), false)
                )?.let {
                    it.data?.let { byteArray ->
                        findViewById<DetectorOverlay>(R.id.detectorOverlay).detect(byteArray)
                        yuvConverter?.nv21ToBitmapAsync(byteArray, it.width, it.height)
                    }
                }
            }
        }

        override fun onStartedRecording()
        {
            runOnUiThread {
                findViewById<ControlsView>(R.id.controlsView).startedRecording()
            }
        }

        override fun onFinishedRecording(absPath: String?)
        {
            // Without a path, nothing is rescanned or announced.
            if (absPath == null)
            {
                return
            }

            runOnUiThread {
                FilesRepo.rescanFiles(absPath, this@MainActivity)
                findViewById<ControlsView>(R.id.controlsView).stopRecording()

                val text = resources.getString(R.string.finished_recording, absPath)
                Toast.makeText(this@MainActivity, text, Toast.LENGTH_LONG).show()
            }
        }

        override fun onFailToOpen()
        {
        }
    }

    // Receives view-model events; recording notices update the control bar, rescan the file and
    // show a toast on the UI thread.
    private val viewModelListener = object : MainViewModel.MainViewModelListener
    {
        override fun onStoppedRecording(fileName: String)
        {
            runOnUiThread {
                FilesRepo.rescanFiles(fileName, this@MainActivity)
                findViewById<ControlsView>(R.id.controlsView).stopRecording()

                val text = resources.getString(R.string.finished_recording, fileName)
                Toast.makeText(this@MainActivity, text, Toast.LENGTH_LONG).show()
            }
        }

        override fun onStartedRecording(fileName: String)
        {
            runOnUiThread {
                findViewById<ControlsView>(R.id.controlsView).startedRecording()
            }
        }

        override fun onOutOfMemory()
        {
            runOnUiThread {
                Toast.makeText(
                    this@MainActivity,
                    R.string.out_of_memory,
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Returns the engine to delay mode and brings the control bar and the slider back in line
        // with it.
        override fun setDelayMode()
        {
            engine.setDelayMode()
            findViewById<ControlsView>(R.id.controlsView).engineMode = engine.mode
            findViewById<SliderView>(R.id.sliderView).setProgress(viewTransformer?.getZoom() ?: 0)
        }

        override fun onStopDelay()
        {
            engine.reset()
        }
    }

    // Compressed mode only flips isRecording, because the encoder callback creates the muxer and
    // this method stops it. Otherwise recording is done by the engine for camera API 1 or by the
    // camera view for API 2, and other API values do nothing.
    fun toggleRecording()
    {
        if (compressedFrames)
        {
            if (isRecording)
            {
                findViewById<ControlsView>(R.id.controlsView).stopRecording()
                isRecording = false
                muxer?.stop()
                muxer = null
            } else
            {
                isRecording = true
                findViewById<ControlsView>(R.id.controlsView).startedRecording()
            }
        } else
        {
            val api = SharedPrefsRepo.api
            // For API 1, front-camera angles 90 and 270 are swapped before the angle goes to the
            // engine; without camera data, the angle is used as read.
            if (api == 1)
            {
                // landscape is reversed for the front camera
                var orientation = VideoDelay.instance.currentOrientation
                val cameraDirection = cameraView.cameraData?.direction

                cameraDirection?.let {

                    val pair = Pair(orientation, cameraDirection)
                    if (pair == Pair(90, CameraDirection.front))
                    {
                        orientation = 270
                    } else if (pair == Pair(270, CameraDirection.front))
                    {
                        orientation = 90
                    }

                    Log.d(TAG, "currentOrientation: " + orientation + " cameraDirection: " + cameraDirection)
                }

                engine.toggleRecording(orientation, this@MainActivity)
            }

            if (api == 2)
            {
                // generate abspath
                val file = FilesRepo.createFile(this@MainActivity, "mp4")
                // Each start gets a new mp4 path, which is passed to the camera view's toggle.
                cameraView.toggleRecording(file.path)
            }
        }
    }

    // Acts only on REQUEST_WRITE_EXTERNAL; other request codes are left to the superclass.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    )
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The request code used by requestWrite. A grant retries the record action.
        if (requestCode == VideoDelay.REQUEST_WRITE_EXTERNAL)
        {
            // Only the first result is checked, matching the single permission that requestWrite
            // asks for.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                toggleRecording()
            } else
            {
                Toast.makeText(
                    this,
                    getString(R.string.cantrecordwithoutpermission),
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }
    }

    // True without asking on Android 10 and newer, or when storage write permission is already
    // granted.
    fun hasWritePermissions () : Boolean
    {
        // no write permission is needed on Android 10 and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            Log.d(TAG, "requestWrite Build.VERSION.SDK_INT >= 29")
            return true
        }
        else if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            Log.d(TAG, "requestWrite Manifest.permission.WRITE_EXTERNAL_STORAGE) == true")
            return true
        }
        return false
    }
    // Returns true when no request is needed; otherwise it starts a request on API 23 and newer
    // and returns false, and the outcome arrives in onRequestPermissionsResult.
    fun requestWrite() : Boolean
    {
        Log.d(TAG, "requestWrite")

        // no write permission is needed on Android 10 and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            Log.d(TAG, "requestWrite Build.VERSION.SDK_INT >= 29")
            return true
        }
        else if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            Log.d(TAG, "requestWrite Manifest.permission.WRITE_EXTERNAL_STORAGE) == true")
            return true
        }

        Log.d(TAG, "requestWrite requestPermissions")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                VideoDelay.REQUEST_WRITE_EXTERNAL
            )
        }

        return false
    }

    // Compares checkSelfPermission's result with PERMISSION_GRANTED.
    private fun hasPermission(permission: String): Boolean
    {
        val checkPermission = ContextCompat.checkSelfPermission(this, permission)
        Log.d(TAG, "hasPermission, $permission, checkPermission $checkPermission")
        return checkPermission == PackageManager.PERMISSION_GRANTED
    }

    // Last x and y scale computed by updateDecodeTexture, negative when mirrored; both start at
    // identity.
    var compressedScaleX = 1.0f
    var compressedScaleY = 1.0f

    companion object
    {
        const val TAG = "MainActivity"
    }
}
