/*
 * Stand-in for the maker's native library libcdd (not served), loaded by
 * cn.seldanix.live_utils.Wcc. Each function hands its input string back unchanged: it decodes,
 * encodes and hashes nothing. The backend stand-in serves plain text, which Wcc's padding strip
 * leaves as it is.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o stubs/target/native/libcdd.so stubs/native/cdd.c
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_cn_seldanix_live_1utils_Wcc_getStringByNative(JNIEnv *env, jclass clazz, jobject context, jstring str)
{
    return str;
}

JNIEXPORT jstring JNICALL
Java_cn_seldanix_live_1utils_Wcc_getStringByNativeTwo(JNIEnv *env, jclass clazz, jobject context, jstring str)
{
    return str;
}

JNIEXPORT jstring JNICALL
Java_cn_seldanix_live_1utils_Wcc_getMD5(JNIEnv *env, jclass clazz, jstring str)
{
    return str;
}
