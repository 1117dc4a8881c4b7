/*
 * Checks and requests camera runtime permissions through AndroidX compat helpers; hasPermissions
 * tests CAMERA alone, while askForPermissions covers the camera-and-audio pair from Constants.
 */
package obdato.co.cameraview.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionsHelper {
    companion object {


        fun hasPermissions(ctx:Context): Boolean {
            val currentApiVersion = Build.VERSION.SDK_INT
            // Below API 23 permissions are granted at install time, so true is returned without
            // checking.
            return if(currentApiVersion >= Build.VERSION_CODES.M)
            {
                val result = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
                result == PackageManager.PERMISSION_GRANTED
            } else {
                true
            }
        }

        private fun hasPermissionsGranted(act: Activity, permissions: Array<String>) : Boolean {
            // Any single permission not granted makes the result false.
            permissions.forEach { permission ->
                if (ContextCompat.checkSelfPermission(act, permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true;
        }

        fun askForPermissions(ctx:Context, act: Activity, requestCode:Int) {
            // If any entry is missing, the whole list is requested; the answer arrives
            // asynchronously in the activity's permission callback with requestCode.
            if (!hasPermissionsGranted(act,Constants.VIDEO_PERMISSIONS)) {
                ActivityCompat.requestPermissions(act, Constants.VIDEO_PERMISSIONS, requestCode)
            }
        }


    }
}
