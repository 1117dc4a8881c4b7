/* The "native" library that NativeYuvConverter loads: converts an NV21 frame into the ARGB pixels
 * of the given Bitmap. The pixels are handed over through Bitmap.setPixels, so no jnigraphics. */
#include <jni.h>
#include <stdlib.h>

static inline int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

JNIEXPORT void JNICALL
Java_co_obdato_mirrorcoach_yuvconverters_NativeYuvConverter_yuv2Rgb(JNIEnv *env, jobject thiz,
        jobject bitmap, jbyteArray source, jint width, jint height) {
    jsize length = (*env)->GetArrayLength(env, source);
    if (length < width * height * 3 / 2) return;
    jint *pixels = malloc(sizeof(jint) * width * height);
    if (pixels == NULL) return;
    jbyte *yuv = (*env)->GetByteArrayElements(env, source, NULL);
    const unsigned char *luma = (const unsigned char *) yuv;
    const unsigned char *chroma = luma + width * height;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int c = (y / 2) * width + (x & ~1);
            int yy = luma[y * width + x] - 16, v = chroma[c] - 128, u = chroma[c + 1] - 128;
            if (yy < 0) yy = 0;
            int r = (1192 * yy + 1634 * v) >> 10;
            int g = (1192 * yy - 833 * v - 400 * u) >> 10;
            int b = (1192 * yy + 2066 * u) >> 10;
            pixels[y * width + x] = (jint) (0xff000000u | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b));
        }
    }
    (*env)->ReleaseByteArrayElements(env, source, yuv, JNI_ABORT);
    jintArray array = (*env)->NewIntArray(env, width * height);
    (*env)->SetIntArrayRegion(env, array, 0, width * height, pixels);
    free(pixels);
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, array);
}
