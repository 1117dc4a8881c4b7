/*
 * Converts between CameraDirection and three integer codings: the internal value, api1 and api2,
 * where api1 swaps the front and back codes used by api2; unknown codes map to undefined.
 */
package obdato.co.cameraview.dtos

enum class CameraDirection (val internalValue: Int, val api1: Int, val api2: Int) {
    undefined(     -1,             -1, -1),
    front(          0,              1,  0),
    back(           1,              0,  1),
    ext(           2,              2,  2),
    ;

    companion object {
        fun fromInt(internalValue: Int): CameraDirection {
            return values().firstOrNull { it.internalValue == internalValue} ?: undefined
        }

        /**
         * Only 0 and 1 are recognised here, so any other value, including 2, yields undefined.
         */
        fun fromIntApi1(value: Int): CameraDirection {
            return when (value) {
                0 -> back
                1 -> front
                else -> undefined
            }
        }

        fun fromIntApi2(value: Int): CameraDirection {
            return when (value) {
                0 -> front
                1 -> back
                2 -> ext
                else -> undefined
            }
        }
    }
}
