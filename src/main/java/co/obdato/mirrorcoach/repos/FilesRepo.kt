/*
 * Builds timestamped video file paths in the app's external Movies directory and copies finished
 * videos into the shared media store. A recorder gets its target path from createFile. Later,
 * saveToMedia(path) takes the extension from that file and hands off to the three-argument
 * saveToMedia. That method inserts a media store row, streams the file's bytes into it, publishes
 * the row on API 29 and up, and then deletes the source. rescanFiles separately asks the media
 * scanner to index a path, and the object keeps no state beyond its log tag.
 */
package co.obdato.mirrorcoach.repos

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FilesRepo {

    val TAG = "FilesRepo"

    fun saveToMedia(path: String, context: Context) {
        val file = File(path)
        saveToMedia(file, context, file.extension)
    }

    /**
     * Returns a path only: the directory is created here, the file itself is not. If
     * getExternalFilesDir returns null, the File is built from the name alone, without a parent.
     */
    fun createFile(context: Context, extension: String): File {
        val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US)
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        if (dir != null && !dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, "VID_${sdf.format(Date())}.$extension")
    }

    fun saveToMedia(videoFile: File, context: Context, extension: String) {
        Log.d(TAG, "saveToMedia ${videoFile.absoluteFile}")
        val contentResolver = context.contentResolver
        // The name comes from the current time, not from videoFile's name. On API 29 and up the
        // extension also sets the MIME type, so "mp4" gives video/mp4.
        val fileName = "VID_${SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(Date())}.$extension"
        val values = ContentValues()
        // Put before insert(), so the entry stays hidden from other apps until the bytes are
        // written.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
            values.put(MediaStore.Video.Media.IS_PENDING, 1)
        }
        val uri =

            if (Build.VERSION.SDK_INT >= 29) {
                // With scoped storage, RELATIVE_PATH places the entry under Movies/VideoDelay on
                // the primary volume, and the provider picks the real file path.
                values.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "Movies/VideoDelay"
                )
                values.put(MediaStore.Video.Media.TITLE, fileName)
                values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/$extension")
                values.put(
                    MediaStore.Video.Media.DATE_ADDED,
                    System.currentTimeMillis() / 1000
                )
                contentResolver.insert(
                    MediaStore.Video.Media.getContentUri(
                        MediaStore.VOLUME_EXTERNAL_PRIMARY
                    ), values
                )
            } else {
                // Below API 29 the absolute target path goes into the DATA column. The MIME type
                // is fixed to video/mp4 whatever the extension, and this code does not create the
                // directory.
                val directory =
                    Environment.getExternalStorageDirectory().absolutePath + File.separator + Environment.DIRECTORY_MOVIES + "/VideoDelay"
                val file = File(directory, fileName)
                values.put(MediaStore.Video.Media.TITLE, fileName)
                values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                values.put(
                    MediaStore.Video.Media.DATE_ADDED,
                    System.currentTimeMillis() / 1000
                )
                val DATA = file.absolutePath
                values.put(MediaStore.Video.Media.DATA, DATA)
                contentResolver.insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    values
                )
            }
        // insert returns null when the provider rejects the row, and in that case the source file
        // is left untouched.
        if (uri == null) {
            Log.e(TAG, "uriSavedVideo == null")
            return
        }
        // Declared outside the try, so the finally closes whatever was opened before a failure.
        var pdf: ParcelFileDescriptor? = null
        var pfdOut: FileOutputStream? = null
        var inputStream: FileInputStream? = null
        try {
            // A null descriptor returns early, but the finally block still runs, and the source
            // file is kept.
            pdf = context.contentResolver.openFileDescriptor(uri, "w") ?: return
            pfdOut = FileOutputStream(pdf.fileDescriptor)
            val docsFolder = File(getAppExternalFilesDir(context), "Folder")
            inputStream = videoFile.inputStream()
            // The file is copied in 8 KB chunks, and read returns -1 at end of stream, which ends
            // the loop.
            val buf = ByteArray(8192)
            var len: Int
            len = inputStream.read(buf)
            while (len > 0) {
                pfdOut.write(buf, 0, len)
                len = inputStream.read(buf)
            }
        } catch (e: Exception) {
            Log.e("FilesRepo", "Cannot copy file to: " + uri.path)
            e.printStackTrace()
            // The source video is kept and the entry stays pending, so the recording is not lost.
            return
        } finally {
            pfdOut?.close()
            inputStream?.close()
            pdf?.close()
        }
        // Clearing IS_PENDING makes the entry visible. The values are cleared first so that the
        // update changes only this column.
        if (Build.VERSION.SDK_INT >= 29) {
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            contentResolver.update(uri, values, null, null)
        }
        Log.d(TAG, "Saved files ${uri.path}")
        // The source file is removed once its bytes are in the media store.
        videoFile.delete()
    }


    /**
     * Uses the same directory rule as createFile, but returns the absolute path, or null when no
     * external files directory is available.
     */
    private fun getAppExternalFilesDir(context: Context): String? {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        if (dir != null && !dir.exists()) {
            dir.mkdirs()
        }
        return dir?.absolutePath
    }

    fun rescanFiles(filename: String, ctx: Context) {
        // Indexes the path twice: once through the legacy scan broadcast and once through
        // MediaScannerConnection, which is given no MIME type and no callback.
        val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        scanIntent.data = Uri.fromFile(File(filename))
        ctx.sendBroadcast(scanIntent)
        MediaScannerConnection.scanFile(
            ctx, arrayOf(filename), null, null
        )
    }
}
