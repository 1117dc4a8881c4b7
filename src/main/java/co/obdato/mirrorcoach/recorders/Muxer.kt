/*
 * Writes encoded video samples to an MPEG-4 file through MediaMuxer on its own handler thread.
 * Construction adds the tracks and starts the muxer; addVideoFrame and stop then post onto that
 * thread, so frames queued before stop are written before the file is finished and onStop receives
 * the path.
 */
package co.obdato.mirrorcoach.recorders

import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import co.obdato.mirrorcoach.engine.EncodedData
import java.nio.ByteBuffer

class Muxer(videoFormat: MediaFormat, audioFormat: MediaFormat?, val path: String, orientation: Int) {
  // All muxer operations run on this single thread
  val videoHandler: Handler
  val muxer: MediaMuxer
  val videoTrackIndex: Int
  val audioTrackIndex: Int?
  var onStop: ((String) -> Unit)? = null

  init {
    Log.d(TAG, "Muxer init $path")
    val handlerThread = HandlerThread("muxer_video_thread")
    handlerThread.start()
    videoHandler = Handler(handlerThread.looper)

    muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    muxer.setOrientationHint(orientation)
    // MediaMuxer only accepts addTrack before start, so all tracks are added here.
    videoTrackIndex = muxer.addTrack(videoFormat)
    audioTrackIndex = audioFormat?.let { muxer.addTrack(it) }
    muxer.start()
  }

  fun stop() {
    videoHandler.post {
      muxer.stop()
      muxer.release()
      onStop?.let { it(path) }
      // Ends the thread; anything posted after stop is never run.
      videoHandler.looper.quitSafely()
    }
  }

  fun addVideoFrame(encodedData: EncodedData) {
    videoHandler.post {
      Log.d(TAG, "video handler, ${encodedData.info.presentationTimeUs}")
      val byteBuffer = ByteBuffer.wrap(encodedData.data)
      muxer.writeSampleData(videoTrackIndex, byteBuffer, encodedData.info)
    }
  }

  companion object {
    const val TAG = "Muxer"
  }
}
