/*
 * Holds one encoded frame's bytes, buffer info, dimensions and timestamp.
 */
package co.obdato.mirrorcoach.engine

import android.media.MediaCodec

data class EncodedData(var data: ByteArray, val info: MediaCodec.BufferInfo, val width: Int, val height: Int, val pts: Long) {
    }
