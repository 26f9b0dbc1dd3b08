/*
 * Native library "sound": the loudness histogram behind the bars.
 * Each window of sample_rate/100 samples (10 ms) gives one value, round(100 x RMS) of its
 * samples (-1..1, so 0 to 100). By Parseval the RMS is also the window's spectrum energy.
 */
#include <jni.h>
#include <math.h>

JNIEXPORT jint JNICALL
Java_io_pi_sound_audio_AudioExtractor_spectrumHistogram(JNIEnv *env, jobject thiz,
        jdoubleArray buf, jintArray hist, jint size, jint sample_rate)
{
    jint window = sample_rate / 100;
    jint count = size / window;
    jint histLength = (*env)->GetArrayLength(env, hist);
    if (count > histLength)
        count = histLength;

    jdouble *samples = (*env)->GetDoubleArrayElements(env, buf, NULL);
    jint *values = (*env)->GetIntArrayElements(env, hist, NULL);
    for (jint i = 0; i < count; i++) {
        double sum = 0;
        for (jint j = 0; j < window; j++) {
            double s = samples[i * window + j];
            sum += s * s;
        }
        values[i] = (jint) lround(100.0 * sqrt(sum / window));
    }
    (*env)->ReleaseIntArrayElements(env, hist, values, 0);
    (*env)->ReleaseDoubleArrayElements(env, buf, samples, JNI_ABORT);
    return count;
}
