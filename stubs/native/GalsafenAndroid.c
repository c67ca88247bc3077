/*
 * Stand-in for the native library GalsafenAndroid (skeleton: every native method of
 * RenvoRia.Galsafen, doing nothing yet).
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_initLib(JNIEnv *env, jobject thiz, jstring config, jobject assets, jobject context) {}
JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setHand(JNIEnv *env, jobject thiz, jint hand) {}
JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_handleImu(JNIEnv *env, jobject thiz, jbyteArray imu) {}
JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_handleSnc(JNIEnv *env, jobject thiz, jbyteArray snc) {}
JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setCallBack(JNIEnv *env, jobject thiz, jint function, jboolean on) {}
JNIEXPORT jfloat JNICALL Java_RenvoRia_Galsafen_setCalibration(JNIEnv *env, jobject thiz, jint gesture, jfloatArray matrix) { return 0; }
JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_calibrateGesture(JNIEnv *env, jobject thiz, jint gesture) {}
JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setIsCalibrationReady(JNIEnv *env, jobject thiz, jboolean ready) {}
JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setLicense(JNIEnv *env, jobject thiz, jint feature, jstring key) {}
JNIEXPORT jboolean JNICALL Java_RenvoRia_Galsafen_hasLicense(JNIEnv *env, jobject thiz, jint feature) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setLoggingSeverity(JNIEnv *env, jobject thiz, jint severity) {}
JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setAirMouseScreenSize(JNIEnv *env, jobject thiz, jint x, jint y) {}
JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setProportionalCalibrationMode(JNIEnv *env, jobject thiz, jint mode) {}
JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setProportionalCalibration(JNIEnv *env, jobject thiz, jfloat scale, jfloat bias) {}
JNIEXPORT jfloatArray JNICALL Java_RenvoRia_Galsafen_getProportionalCalibration(JNIEnv *env, jobject thiz) {
    jfloatArray result = (*env)->NewFloatArray(env, 2);
    jfloat values[2] = {2.5f, -0.3f};
    (*env)->SetFloatArrayRegion(env, result, 0, 2, values);
    return result;
}
