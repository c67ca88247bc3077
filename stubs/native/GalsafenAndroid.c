/*
 * Stand-in for the native library GalsafenAndroid (libGalsafenAndroid.so): the wristband's signal
 * processing behind the native methods of RenvoRia.Galsafen. Plain C99 and libm; it runs on the
 * host JVM. It reads the packets laid out in stubs/device/SensorPackets.java and computes:
 *  - SNC (every 20 ms: 3 channels x 18 samples at 900 Hz, int16 / 32767): the 54 floats;
 *  - fingertip pressure: clamp(level * scale + bias, 0, 1), level = mean of the 54 samples; in
 *    Min mode the mean level is captured, in Max mode the highest, and once both are known
 *    scale = 1 / (max - min), bias = -min * scale;
 *  - gestures: a burst is a run of packets whose largest channel energy (mean square about the
 *    channel's packet mean) exceeds BURST_ENERGY. Its embedding is the three channel energies
 *    divided by their sum. The default class is the channel with the most energy (Right hand:
 *    0 Tap, 1 Index, 2 Thumb; the Left hand swaps 1 and 2); with the user calibration on, it is
 *    the nearest centroid of the installed embeddings (a one-hot of the default channel for a
 *    gesture with none). Two Taps one quiet packet apart are a DoubleTap. Probabilities are a
 *    softmax of -K * squared distance to each centroid;
 *  - calibration: while a gesture is recorded, each burst becomes a sample (306-sample window
 *    per channel, quality, embedding, width, force) instead of a gesture, and 2 s without a
 *    burst a NoWindow sample; installed embeddings get a separation score;
 *  - IMU: the unit quaternion (4 floats, or 16 = it four times), |acceleration|, and the air
 *    mouse step = change of yaw and pitch / pi, times the screen size when one is set.
 * Licence keys are all refused; no output depends on them. Logs go to stderr at or above the
 * chosen severity. State is global (one device at a time); up-calls go to the Galsafen of the
 * current call and run inside handleSnc / handleImu (IsAsync false is the only mode).
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define CH 3
#define NS 18                   /* samples per channel per packet */
#define PACKET_MS 20
#define SAMPLE_HZ 900.0f
#define SNC_BYTES (1 + CH * NS * 2)
#define IMU_BYTES (1 + 7 * 4)
#define WIN_PACKETS 17          /* 17 x 18 = 306 samples per channel */
#define BURST_ENERGY 0.02f
#define NO_WINDOW_PACKETS 100   /* 2 s of recording without a burst */
#define SOFTMAX_K 10.0f
#define OUTPUTS 8
#define PI_F 3.14159265f

enum { OUT_SNC, OUT_ACC, OUT_QUAT, OUT_GESTURE, OUT_PROP, OUT_CAL, OUT_MOUSE, OUT_TF };
enum { G_NONE, G_THUMB, G_INDEX, G_TAP, G_DOUBLE_TAP };
enum { L_EXTRA, L_DEBUG, L_INFO, L_WARNING, L_ERROR, L_FATAL };
enum { Q_GOOD, Q_BAD, Q_NO_WINDOW };

static const char *LEVELS[] = {"ExtraDebug", "Debug", "Info", "Warning", "Error", "Fatal"};
static const char *GESTURES[] = {"None", "Thumb", "Index", "Tap", "DoubleTap"};

static int severity = L_INFO;   /* a library setting: initLib keeps it */

static struct {
    jobject galsafen;           /* global ref to the Galsafen given to initLib */
    jmethodID snc, acc, quat, gesture, prop, cal, mouse, tf;
    int ready, quatSize, rightHand, outputs[OUTPUTS];
    long sncPackets, imuPackets;
    float scale, bias, maxLevel;            /* pressure */
    int pressMode, haveMax;
    double minSum;
    long minCount;
    float window[WIN_PACKETS][CH * NS];     /* gestures and calibration */
    int windowNext, inBurst, burstPackets, pendingTap, quietAfterTap;
    float burstEnergy[CH], burstPeak, pendingTapD2[4];
    int useCalibration, calibrated[4], recording, quietWhileRecording;
    float centroid[4][CH];
    int haveOrientation;                    /* IMU */
    float yaw, pitch, screenW, screenH;
} S;

static void logMsg(int level, const char *fmt, ...) {
    va_list args;
    if (level < severity) return;
    va_start(args, fmt);
    fprintf(stderr, "GalsafenAndroid %s: ", LEVELS[level]);
    vfprintf(stderr, fmt, args);
    fputc('\n', stderr);
    va_end(args);
}

static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

/* hand mapping: channel 0 is Tap; Right: 1 Index, 2 Thumb; Left: 1 Thumb, 2 Index */
static int channelOf(int gesture) {
    if (gesture == G_TAP) return 0;
    return (gesture == G_INDEX) == S.rightHand ? 1 : 2;
}

static void centreOf(int gesture, int useCalibration, float *c) {
    if (useCalibration && S.calibrated[gesture]) {
        memcpy(c, S.centroid[gesture], sizeof(float) * CH);
    } else {
        memset(c, 0, sizeof(float) * CH);
        c[channelOf(gesture)] = 1;
    }
}

static float dist2(const float *a, const float *b) {
    float d = 0;
    for (int i = 0; i < CH; i++) d += (a[i] - b[i]) * (a[i] - b[i]);
    return d;
}

/* Squared distances to Thumb, Index and Tap in d2[1..3]; returns the nearest. For an embedding
 * (summing to 1) the nearest one-hot is the channel with the most energy, so without the
 * calibration this is the argmax classifier. */
static int classify(const float *e, int useCalibration, float *d2) {
    int best = G_THUMB;
    float c[CH];
    d2[G_NONE] = 0;
    for (int g = G_THUMB; g <= G_TAP; g++) {
        centreOf(g, useCalibration, c);
        d2[g] = dist2(e, c);
        if (d2[g] < d2[best]) best = g;
    }
    return best;
}

/* ---------- up-calls: each returns 0 when the Java side threw (ts < 0: no timestamp) ---------- */

static int callTsFloats(JNIEnv *env, jobject thiz, jmethodID m, jlong ts, const float *v, int n) {
    jfloatArray a = (*env)->NewFloatArray(env, n);
    if (!a) return 0;
    (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    if (ts >= 0) (*env)->CallVoidMethod(env, thiz, m, ts, a);
    else (*env)->CallVoidMethod(env, thiz, m, a);
    (*env)->DeleteLocalRef(env, a);
    return !(*env)->ExceptionCheck(env);
}

static int reportGesture(JNIEnv *env, jobject thiz, int g, const float *d2) {
    float l[5], best, sum = 0;
    logMsg(L_DEBUG, "gesture %s", GESTURES[g]);
    if (S.outputs[OUT_GESTURE]) {
        (*env)->CallVoidMethod(env, thiz, S.gesture, (jint) g);
        if ((*env)->ExceptionCheck(env)) return 0;
    }
    if (!S.outputs[OUT_TF]) return 1;
    for (int i = G_THUMB; i <= G_TAP; i++) l[i] = -SOFTMAX_K * d2[i];
    l[G_DOUBLE_TAP] = l[G_TAP] + (g == G_DOUBLE_TAP ? 1.5f : -1.5f);
    best = l[G_THUMB];
    for (int i = G_INDEX; i <= G_DOUBLE_TAP; i++) if (l[i] > best) best = l[i];
    l[G_NONE] = best - 3;   /* a burst was seen, so None is unlikely */
    for (int i = 0; i < 5; i++) sum += l[i] = expf(l[i] - best);
    for (int i = 0; i < 5; i++) l[i] /= sum;
    return callTsFloats(env, thiz, S.tf, -1, l, 5);
}

static int reportCalibration(JNIEnv *env, jobject thiz, int quality, const float *embedding,
                             float width, float force) {
    float window[CH * WIN_PACKETS * NS];
    jfloatArray w, e;
    for (int p = 0; p < WIN_PACKETS; p++) {
        const float *packet = S.window[(S.windowNext + p) % WIN_PACKETS];   /* oldest first */
        for (int c = 0; c < CH; c++)
            memcpy(&window[(c * WIN_PACKETS + p) * NS], &packet[c * NS], sizeof(float) * NS);
    }
    logMsg(L_DEBUG, "calibration sample for %s: quality %d, embedding %.3f %.3f %.3f, width %.3f s, force %.3f",
           GESTURES[S.recording], quality, embedding[0], embedding[1], embedding[2], width, force);
    w = (*env)->NewFloatArray(env, CH * WIN_PACKETS * NS);
    e = (*env)->NewFloatArray(env, CH);
    if (!w || !e) return 0;
    (*env)->SetFloatArrayRegion(env, w, 0, CH * WIN_PACKETS * NS, window);
    (*env)->SetFloatArrayRegion(env, e, 0, CH, embedding);
    (*env)->CallVoidMethod(env, thiz, S.cal, (jint) S.recording, w, (jint) quality, e,
                           (jfloat) width, (jfloat) force, (jfloat) clamp01(force));
    (*env)->DeleteLocalRef(env, w);
    (*env)->DeleteLocalRef(env, e);
    return !(*env)->ExceptionCheck(env);
}

/* ---------- SNC ---------- */

static int pressure(JNIEnv *env, jobject thiz, const float *v) {
    float level = 0, p;
    for (int i = 0; i < CH * NS; i++) level += v[i];
    level /= CH * NS;
    if (S.pressMode == 1) {
        S.minSum += level;
        S.minCount++;
    } else if (S.pressMode == 2 && (!S.haveMax || level > S.maxLevel)) {
        S.maxLevel = level;
        S.haveMax = 1;
    }
    if (S.pressMode && S.minCount && S.haveMax && S.maxLevel > S.minSum / S.minCount) {
        float min = (float) (S.minSum / S.minCount);
        S.scale = 1 / (S.maxLevel - min);
        S.bias = -min * S.scale;
        logMsg(L_EXTRA, "pressure calibration: scale %.4f bias %.4f", S.scale, S.bias);
    }
    if (!S.outputs[OUT_PROP]) return 1;
    p = clamp01(level * S.scale + S.bias);
    (*env)->CallVoidMethod(env, thiz, S.prop, (jfloat) p);
    return !(*env)->ExceptionCheck(env);
}

static void endBurst(JNIEnv *env, jobject thiz) {
    float sum = S.burstEnergy[0] + S.burstEnergy[1] + S.burstEnergy[2], e[CH], d2[4];
    int g;
    for (int c = 0; c < CH; c++) e[c] = S.burstEnergy[c] / sum;
    if (S.recording) {
        S.quietWhileRecording = 0;
        if (!S.outputs[OUT_CAL]) return;
        g = classify(e, 0, d2);
        reportCalibration(env, thiz, g == S.recording ? Q_GOOD : Q_BAD, e,
                          S.burstPackets * NS / SAMPLE_HZ, S.burstPeak);
        return;
    }
    g = classify(e, S.useCalibration, d2);
    if (S.pendingTap) {
        S.pendingTap = 0;
        if (g == G_TAP) {
            reportGesture(env, thiz, G_DOUBLE_TAP, d2);
            return;
        }
        if (!reportGesture(env, thiz, G_TAP, S.pendingTapD2)) return;
    }
    if (g == G_TAP) {           /* wait: it may be the first half of a DoubleTap */
        S.pendingTap = 1;
        S.quietAfterTap = 1;    /* this packet, which ended the burst */
        memcpy(S.pendingTapD2, d2, sizeof d2);
        return;
    }
    reportGesture(env, thiz, g, d2);
}

static void gestures(JNIEnv *env, jobject thiz, const float *v) {
    float e[CH], top = 0, peak = 0;
    for (int c = 0; c < CH; c++) {
        const float *x = v + c * NS;
        float mean = 0, sq = 0;
        for (int i = 0; i < NS; i++) mean += x[i];
        mean /= NS;
        for (int i = 0; i < NS; i++) {
            float d = x[i] - mean;
            sq += d * d;
            if (fabsf(d) > peak) peak = fabsf(d);
        }
        e[c] = sq / NS;
        if (e[c] > top) top = e[c];
    }
    if (top > BURST_ENERGY) {
        if (!S.inBurst) {
            S.inBurst = 1;
            S.burstPackets = 0;
            S.burstPeak = 0;
            memset(S.burstEnergy, 0, sizeof S.burstEnergy);
        }
        S.burstPackets++;
        for (int c = 0; c < CH; c++) S.burstEnergy[c] += e[c];
        if (peak > S.burstPeak) S.burstPeak = peak;
        return;
    }
    if (S.inBurst) {            /* the first quiet packet ends the burst */
        S.inBurst = 0;
        endBurst(env, thiz);
        return;
    }
    if (S.pendingTap && ++S.quietAfterTap >= 2) {
        S.pendingTap = 0;
        if (!reportGesture(env, thiz, G_TAP, S.pendingTapD2)) return;
    }
    if (S.recording && ++S.quietWhileRecording >= NO_WINDOW_PACKETS) {
        static const float zeros[CH] = {0, 0, 0};
        S.quietWhileRecording = 0;
        if (S.outputs[OUT_CAL]) reportCalibration(env, thiz, Q_NO_WINDOW, zeros, 0, 0);
    }
}

JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_handleSnc(JNIEnv *env, jobject thiz, jbyteArray snc) {
    jbyte raw[SNC_BYTES];
    float v[CH * NS];
    jsize n = snc ? (*env)->GetArrayLength(env, snc) : 0;
    if (!S.ready) { logMsg(L_ERROR, "handleSnc before initLib"); return; }
    if (n != SNC_BYTES) { logMsg(L_WARNING, "SNC packet of %d bytes ignored (expected %d)", (int) n, SNC_BYTES); return; }
    (*env)->GetByteArrayRegion(env, snc, 0, SNC_BYTES, raw);
    for (int i = 0; i < CH * NS; i++)
        v[i] = (int16_t) ((uint8_t) raw[1 + 2 * i] | (uint8_t) raw[2 + 2 * i] << 8) / 32767.0f;
    S.sncPackets++;
    memcpy(S.window[S.windowNext], v, sizeof v);
    S.windowNext = (S.windowNext + 1) % WIN_PACKETS;
    if (S.outputs[OUT_SNC] && !callTsFloats(env, thiz, S.snc, S.sncPackets * PACKET_MS, v, CH * NS)) return;
    if (!pressure(env, thiz, v)) return;
    gestures(env, thiz, v);
}

/* ---------- IMU ---------- */

static float readFloat(const jbyte *p) {
    uint32_t bits = (uint32_t) (uint8_t) p[0] | (uint32_t) (uint8_t) p[1] << 8
                    | (uint32_t) (uint8_t) p[2] << 16 | (uint32_t) (uint8_t) p[3] << 24;
    float f;
    memcpy(&f, &bits, sizeof f);
    return f;
}

JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_handleImu(JNIEnv *env, jobject thiz, jbyteArray imu) {
    jbyte raw[IMU_BYTES];
    float q[16], a[3], norm = 0, yaw, pitch, s, dyaw, dpitch;
    int first;
    jsize n;
    jlong ts;
    if (!S.ready) { logMsg(L_ERROR, "handleImu before initLib"); return; }
    n = imu ? (*env)->GetArrayLength(env, imu) : 0;
    if (n != IMU_BYTES) { logMsg(L_WARNING, "IMU packet of %d bytes ignored (expected %d)", (int) n, IMU_BYTES); return; }
    (*env)->GetByteArrayRegion(env, imu, 0, IMU_BYTES, raw);
    for (int i = 0; i < 4; i++) { q[i] = readFloat(raw + 1 + 4 * i); norm += q[i] * q[i]; }
    for (int i = 0; i < 3; i++) a[i] = readFloat(raw + 17 + 4 * i);
    if (!(norm > 1e-12f)) { logMsg(L_WARNING, "IMU packet with a zero quaternion ignored"); return; }
    norm = sqrtf(norm);
    for (int i = 0; i < 4; i++) q[i] /= norm;
    ts = ++S.imuPackets * PACKET_MS;
    if (S.outputs[OUT_QUAT]) {
        for (int i = 4; i < S.quatSize; i++) q[i] = q[i % 4];
        if (!callTsFloats(env, thiz, S.quat, ts, q, S.quatSize)) return;
    }
    if (S.outputs[OUT_ACC]) {
        float an = sqrtf(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        if (!callTsFloats(env, thiz, S.acc, ts, &an, 1)) return;
    }
    /* yaw about z and pitch about y of q = (w, x, y, z) */
    yaw = atan2f(2 * (q[0] * q[3] + q[1] * q[2]), 1 - 2 * (q[2] * q[2] + q[3] * q[3]));
    s = 2 * (q[0] * q[2] - q[3] * q[1]);
    pitch = asinf(s > 1 ? 1 : s < -1 ? -1 : s);
    dyaw = yaw - S.yaw, dpitch = pitch - S.pitch;
    first = !S.haveOrientation;
    S.yaw = yaw, S.pitch = pitch, S.haveOrientation = 1;
    if (S.outputs[OUT_MOUSE]) {
        float d[2] = {0, 0};    /* the first packet has nothing to move from */
        if (!first) {
            if (dyaw > PI_F) dyaw -= 2 * PI_F;
            if (dyaw < -PI_F) dyaw += 2 * PI_F;
            d[0] = dyaw / PI_F * S.screenW * (S.rightHand ? 1 : -1);
            d[1] = dpitch / PI_F * S.screenH;
        }
        callTsFloats(env, thiz, S.mouse, -1, d, 2);
    }
}

/* ---------- set-up and settings ---------- */

static int jsonBool(const char *json, const char *key, int otherwise) {
    const char *p = strstr(json, key);
    if (!p) return otherwise;
    for (p += strlen(key); *p == ' ' || *p == '\t' || *p == '\r' || *p == '\n' || *p == ':'; p++) {}
    if (!strncmp(p, "true", 4)) return 1;
    if (!strncmp(p, "false", 5)) return 0;
    return otherwise;
}

JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_initLib(JNIEnv *env, jobject thiz, jstring config, jobject assets, jobject context) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    const char *json = config ? (*env)->GetStringUTFChars(env, config, NULL) : NULL;
    if (S.galsafen) (*env)->DeleteGlobalRef(env, S.galsafen);
    memset(&S, 0, sizeof S);
    S.galsafen = (*env)->NewGlobalRef(env, thiz);
    S.quatSize = json && !jsonBool(json, "\"UseOnlyFirstQuaternion\"", 1) ? 16 : 4;
    if (json && jsonBool(json, "\"IsAsync\"", 0))
        logMsg(L_WARNING, "IsAsync true is not supported: up-calls run synchronously");
    if (json) (*env)->ReleaseStringUTFChars(env, config, json);
    S.rightHand = 1;
    S.scale = 2.5f, S.bias = -0.3f;
    S.screenW = S.screenH = 1;
#define METHOD(field, name, sig) if (!(S.field = (*env)->GetMethodID(env, cls, name, sig))) return
    METHOD(snc, "onSncDataReady", "(J[F)V");
    METHOD(acc, "onImuAccNormDataReady", "(J[F)V");
    METHOD(quat, "onImuQuaternionDataReady", "(J[F)V");
    METHOD(gesture, "onGestureReady", "(I)V");
    METHOD(prop, "onProportionalReady", "(F)V");
    METHOD(cal, "onCalibrationReady", "(I[FI[FFFF)V");
    METHOD(mouse, "onAirMousePositionChanged", "([F)V");
    METHOD(tf, "onTensorFlowDataReady", "([F)V");
#undef METHOD
    S.ready = 1;
    logMsg(L_INFO, "initialised: %d-float quaternions, synchronous up-calls", S.quatSize);
}

JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setCallBack(JNIEnv *env, jobject thiz, jint function, jboolean on) {
    if (function < 0 || function >= OUTPUTS) { logMsg(L_WARNING, "setCallBack: unknown output %d", (int) function); return; }
    S.outputs[function] = on != JNI_FALSE;
    logMsg(L_DEBUG, "output %d %s", (int) function, on ? "on" : "off");
}

JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setHand(JNIEnv *env, jobject thiz, jint hand) {
    if (hand != 0 && hand != 1) { logMsg(L_WARNING, "setHand: unknown hand %d", (int) hand); return; }
    S.rightHand = hand;
    logMsg(L_INFO, "hand %s", hand ? "Right" : "Left");
}

JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_calibrateGesture(JNIEnv *env, jobject thiz, jint gesture) {
    if (gesture < G_NONE || gesture > G_TAP) { logMsg(L_WARNING, "calibrateGesture: gesture %d cannot be recorded", (int) gesture); return; }
    S.recording = gesture;
    S.quietWhileRecording = 0;
    S.pendingTap = 0;
    if (gesture) logMsg(L_INFO, "recording calibration samples for %s", GESTURES[gesture]);
    else logMsg(L_INFO, "calibration recording stopped");
}

JNIEXPORT jfloat JNICALL Java_RenvoRia_Galsafen_setCalibration(JNIEnv *env, jobject thiz, jint gesture, jfloatArray matrix) {
    jsize len;
    int n;
    float sep = -1, spread = 0, c[CH], score;
    jfloat *m;
    if (gesture < G_THUMB || gesture > G_TAP || !matrix) { logMsg(L_WARNING, "setCalibration: gesture %d has no calibration", (int) gesture); return 0; }
    len = (*env)->GetArrayLength(env, matrix);
    if (len % CH) logMsg(L_WARNING, "setCalibration: %d floats is not a whole number of embeddings", (int) len);
    n = len / CH;
    S.calibrated[gesture] = 0;
    if (n == 0) return 0;
    m = (*env)->GetFloatArrayElements(env, matrix, NULL);
    memset(S.centroid[gesture], 0, sizeof S.centroid[gesture]);
    for (int i = 0; i < n; i++)
        for (int k = 0; k < CH; k++) S.centroid[gesture][k] += m[i * CH + k] / n;
    for (int i = 0; i < n; i++) spread += sqrtf(dist2(m + i * CH, S.centroid[gesture])) / n;
    (*env)->ReleaseFloatArrayElements(env, matrix, m, JNI_ABORT);
    S.calibrated[gesture] = 1;
    for (int g = G_THUMB; g <= G_TAP; g++) {
        float d;
        if (g == gesture) continue;
        centreOf(g, 1, c);
        d = sqrtf(dist2(S.centroid[gesture], c));
        if (sep < 0 || d < sep) sep = d;
    }
    score = sep > 1e-6f ? 1 - spread / sep : -1;
    if (score < -1) score = -1;
    logMsg(L_INFO, "calibration of %s: %d embeddings, score %.3f", GESTURES[gesture], n, score);
    return score;
}

JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setIsCalibrationReady(JNIEnv *env, jobject thiz, jboolean ready) {
    S.useCalibration = ready != JNI_FALSE;
    logMsg(L_INFO, "classifier: %s", S.useCalibration ? "user calibration" : "default");
}

JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setLicense(JNIEnv *env, jobject thiz, jint feature, jstring key) {
    logMsg(L_WARNING, "licence key for feature %d refused: this library accepts no key", (int) feature);
}

JNIEXPORT jboolean JNICALL Java_RenvoRia_Galsafen_hasLicense(JNIEnv *env, jobject thiz, jint feature) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setLoggingSeverity(JNIEnv *env, jobject thiz, jint level) {
    if (level < L_EXTRA || level > L_FATAL) { logMsg(L_WARNING, "unknown logging severity %d", (int) level); return; }
    severity = level;
}

JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setAirMouseScreenSize(JNIEnv *env, jobject thiz, jint x, jint y) {
    if (x <= 0 || y <= 0) { logMsg(L_WARNING, "air mouse screen %dx%d ignored", (int) x, (int) y); return; }
    S.screenW = (float) x, S.screenH = (float) y;
}

JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setProportionalCalibrationMode(JNIEnv *env, jobject thiz, jint mode) {
    if (mode < 0 || mode > 2) { logMsg(L_WARNING, "unknown pressure calibration mode %d", (int) mode); return; }
    if (mode == 1) S.minSum = 0, S.minCount = 0;
    if (mode == 2) S.haveMax = 0;
    S.pressMode = mode;
    logMsg(L_DEBUG, "pressure calibration mode %d", (int) mode);
}

/* Java passes (low, scaling): the pressure at level 0 (the bias) and its scale, and reads them back in that order. */
JNIEXPORT void JNICALL Java_RenvoRia_Galsafen_setProportionalCalibration(JNIEnv *env, jobject thiz, jfloat low, jfloat scaling) {
    S.bias = low, S.scale = scaling;
}

JNIEXPORT jfloatArray JNICALL Java_RenvoRia_Galsafen_getProportionalCalibration(JNIEnv *env, jobject thiz) {
    jfloatArray result = (*env)->NewFloatArray(env, 2);
    jfloat values[2] = {S.bias, S.scale};
    if (result) (*env)->SetFloatArrayRegion(env, result, 0, 2, values);
    return result;
}
