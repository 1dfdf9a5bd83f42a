/*
 * a13-native-lib: NTAvg.encode and NTAvg.decode, a reversible encoding of a string keyed by
 * method. Each byte of the string's (modified) UTF-8 form is XORed with a key byte derived from
 * method and the byte's position, and the result is written as lowercase hex. decode reverses it,
 * so decode(encode(s, m), m) gives s for any string; it returns null for text that is not such hex.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static unsigned char key_byte(jint method, size_t i) {
    unsigned int k = (unsigned int) method * 2654435761u + (unsigned int) i * 40503u + 0x5au;
    return (unsigned char) (k ^ (k >> 8) ^ (k >> 16) ^ (k >> 24));
}

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

JNIEXPORT jstring JNICALL
Java_com_netease_avg_sdk_NTAvg_encode(JNIEnv *env, jclass clazz, jstring s, jint method) {
    static const char digits[] = "0123456789abcdef";
    if (s == NULL) return NULL;
    const char *in = (*env)->GetStringUTFChars(env, s, NULL);
    if (in == NULL) return NULL;
    size_t n = strlen(in);
    char *out = malloc(2 * n + 1);
    if (out == NULL) {
        (*env)->ReleaseStringUTFChars(env, s, in);
        return NULL;
    }
    for (size_t i = 0; i < n; i++) {
        unsigned char b = (unsigned char) in[i] ^ key_byte(method, i);
        out[2 * i] = digits[b >> 4];
        out[2 * i + 1] = digits[b & 0xf];
    }
    out[2 * n] = '\0';
    (*env)->ReleaseStringUTFChars(env, s, in);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_netease_avg_sdk_NTAvg_decode(JNIEnv *env, jclass clazz, jstring s, jint method) {
    if (s == NULL) return NULL;
    const char *in = (*env)->GetStringUTFChars(env, s, NULL);
    if (in == NULL) return NULL;
    size_t len = strlen(in);
    char *out = (len % 2 == 0) ? malloc(len / 2 + 1) : NULL;
    int ok = out != NULL;
    for (size_t i = 0; ok && i < len / 2; i++) {
        int hi = hex_value(in[2 * i]);
        int lo = hex_value(in[2 * i + 1]);
        if (hi < 0 || lo < 0) {
            ok = 0;
        } else {
            out[i] = (char) ((hi << 4 | lo) ^ key_byte(method, i));
            /* A zero byte never occurs in modified UTF-8, so it marks text not made by encode. */
            ok = out[i] != '\0';
        }
    }
    (*env)->ReleaseStringUTFChars(env, s, in);
    jstring result = NULL;
    if (ok) {
        out[len / 2] = '\0';
        result = (*env)->NewStringUTF(env, out);
    }
    free(out);
    return result;
}
