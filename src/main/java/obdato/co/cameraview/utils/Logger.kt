/*
 * Debug logging that callers can silence globally by setting verbose to false.
 */
package obdato.co.cameraview.utils

import android.util.Log

object Logger {
    var verbose = true
    fun log(TAG: String, message: String) {
        if (verbose) Log.d(TAG, message)
    }
    fun logMessage(message: String) {
        if (verbose) Log.d("Logger", message)
    }
}
