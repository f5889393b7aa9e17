/*
 * Stand-in for the native guest core (lib.so), which is an engine and is not rebuilt here.
 * It holds every native method that the Java declares and answers with plain values that let the Java run:
 * starts succeed, states are idle (0), calls into the guest are accepted and dropped.
 */
#include <jni.h>

#define FN(cls, name) JNICALL Java_##cls##_##name

/* com.dalbelix.app.runtime.DisplayBridge */
JNIEXPORT jboolean FN(com_dalbelix_app_runtime_DisplayBridge, nativeStart)(JNIEnv *e, jclass c, jstring dir, jintArray wh, jlong scene, jboolean sync) { return JNI_TRUE; }
JNIEXPORT void FN(com_dalbelix_app_runtime_DisplayBridge, cancel)(JNIEnv *e, jclass c) {}
JNIEXPORT void FN(com_dalbelix_app_runtime_DisplayBridge, nativeStop)(JNIEnv *e, jclass c) {}
JNIEXPORT void FN(com_dalbelix_app_runtime_DisplayBridge, nativeSurface)(JNIEnv *e, jclass c, jobject surface) {}
JNIEXPORT void FN(com_dalbelix_app_runtime_DisplayBridge, nativeActive)(JNIEnv *e, jclass c, jboolean active) {}
JNIEXPORT jint FN(com_dalbelix_app_runtime_DisplayBridge, nativeState)(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jboolean FN(com_dalbelix_app_runtime_DisplayBridge, touch)(JNIEnv *e, jclass c, jint action, jint index, jint id, jintArray xy, jfloatArray pressure, jlong scene, jlong ts) { return JNI_TRUE; }
JNIEXPORT jboolean FN(com_dalbelix_app_runtime_DisplayBridge, back)(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT jboolean FN(com_dalbelix_app_runtime_DisplayBridge, home)(JNIEnv *e, jclass c) { return JNI_TRUE; }

/* com.dalbelix.app.hardware.HardwareManager */
JNIEXPORT jboolean FN(com_dalbelix_app_hardware_HardwareManager, nativeStart)(JNIEnv *e, jclass c, jstring path, jlong session) { return JNI_TRUE; }
JNIEXPORT void FN(com_dalbelix_app_hardware_HardwareManager, nativeStop)(JNIEnv *e, jclass c) {}

/* com.dalbelix.app.hardware.HostLegacyDns */
JNIEXPORT void FN(com_dalbelix_app_hardware_HostLegacyDns, nativeConfigure)(JNIEnv *e, jclass c, jlong network, jobjectArray dns, jboolean priv) {}

/* com.dalbelix.app.hardware.gpu.GpuNative: begin answers null for success */
JNIEXPORT jstring FN(com_dalbelix_app_hardware_gpu_GpuNative, begin)(JNIEnv *e, jclass c, jlong session, jstring socket, jstring libDir, jint pid, jint w, jint h, jint dpi, jint fps, jboolean vulkan) { return NULL; }
JNIEXPORT jboolean FN(com_dalbelix_app_hardware_gpu_GpuNative, window)(JNIEnv *e, jclass c, jobject surface) { return JNI_TRUE; }
JNIEXPORT void FN(com_dalbelix_app_hardware_gpu_GpuNative, shutdown)(JNIEnv *e, jclass c) {}
JNIEXPORT jint FN(com_dalbelix_app_hardware_gpu_GpuNative, state)(JNIEnv *e, jclass c) { return 0; }

/* com.dalbelix.app.hardware.audio.HostAudioManager */
JNIEXPORT void FN(com_dalbelix_app_hardware_audio_HostAudioManager, nativeFocus)(JNIEnv *e, jclass c, jlong socket, jlong token, jint state) {}
JNIEXPORT void FN(com_dalbelix_app_hardware_audio_HostAudioManager, nativeCaptureAllowed)(JNIEnv *e, jclass c, jlong socket, jboolean allowed) {}

/* com.dalbelix.app.hardware.camera.HostCameraManager */
JNIEXPORT void FN(com_dalbelix_app_hardware_camera_HostCameraManager, nativeAllowed)(JNIEnv *e, jclass c, jlong h, jboolean allowed) {}
JNIEXPORT jboolean FN(com_dalbelix_app_hardware_camera_HostCameraManager, nativeAwaitClosed)(JNIEnv *e, jclass c, jlong h, jint timeout) { return JNI_TRUE; }
JNIEXPORT void FN(com_dalbelix_app_hardware_camera_HostCameraManager, nativeFailure)(JNIEnv *e, jclass c, jlong h, jint code) {}
JNIEXPORT void FN(com_dalbelix_app_hardware_camera_HostCameraManager, nativeJpeg)(JNIEnv *e, jclass c, jlong h, jlong seq, jlong ts, jint w, jint hh, jobject data, jint size, jint rot) {}
JNIEXPORT void FN(com_dalbelix_app_hardware_camera_HostCameraManager, nativeYuv)(JNIEnv *e, jclass c, jlong h, jlong ts, jint w, jint hh, jobject y, jobject u, jobject v, jintArray strides, jint ys, jint uvs, jint uvp, jint rot) {}

/* com.dalbelix.app.hardware.codec.HostVideoEncoder */
JNIEXPORT jboolean FN(com_dalbelix_app_hardware_codec_HostVideoEncoder, nativeCopyInput)(JNIEnv *e, jclass c, jobject dst, jint w, jint h, jobject y, jobject u, jobject v, jintArray layout) { return JNI_TRUE; }
JNIEXPORT jint FN(com_dalbelix_app_hardware_codec_HostVideoEncoder, nativeOutput)(JNIEnv *e, jclass c, jlong h, jobject data, jint off, jint len, jlong pts, jint flags) { return 0; }

/* com.dalbelix.app.hardware.location.HostLocationManager */
JNIEXPORT void FN(com_dalbelix_app_hardware_location_HostLocationManager, nativePublish)(JNIEnv *e, jclass c, jlong ptr, jbyteArray data) {}

/* com.dalbelix.app.hardware.sensors.HostSensorManager */
JNIEXPORT void FN(com_dalbelix_app_hardware_sensors_HostSensorManager, nativeCatalog)(JNIEnv *e, jclass c, jlong s, jbyteArray catalog) {}
JNIEXPORT void FN(com_dalbelix_app_hardware_sensors_HostSensorManager, nativeState)(JNIEnv *e, jclass c, jlong s, jlong base, jlong boot, jlong seq, jint active, jint failed, jboolean suspended, jboolean before) {}
JNIEXPORT void FN(com_dalbelix_app_hardware_sensors_HostSensorManager, nativeEvent)(JNIEnv *e, jclass c, jlong s, jlong base, jlong boot, jlong seq, jlong t, jint id, jint acc, jint mode, jfloat lux, jfloatArray values) {}

/* com.dalbelix.app.hardware.clipboard.HostClipboardManager */
JNIEXPORT void FN(com_dalbelix_app_hardware_clipboard_HostClipboardManager, nativeClip)(JNIEnv *e, jclass c, jlong session, jstring text) {}
