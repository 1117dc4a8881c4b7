/*
 * Holds one mutable CameraData value, which stays null until something assigns it.
 */
package co.obdato.mirrorcoach.repos

import obdato.co.cameraview.dtos.CameraData

class CameraDataRepo() {
    var data : CameraData? = null
}
