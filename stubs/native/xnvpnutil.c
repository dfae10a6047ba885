/*
 * Stand-in for the native library xnvpnutil (outside code) that VpnServiceWrapper and the old
 * XnVpnService load. getIfconfig lists this machine's IPv4 interfaces as flat triples of name,
 * address and netmask; closefd closes a descriptor. Built by the Maven build with gcc against the
 * JDK's JNI headers into target/native/libxnvpnutil.so.
 */
#include <jni.h>
#include <ifaddrs.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <unistd.h>

static jint close_descriptor(jint fd) {
    return close(fd);
}

JNIEXPORT jobjectArray JNICALL Java_com_dorrelia_api_VpnServiceWrapper_getIfconfig(JNIEnv *env, jclass cls) {
    struct ifaddrs *list, *ifa;
    char text[INET_ADDRSTRLEN];
    int count = 0, i = 0;
    if (getifaddrs(&list) != 0)
        return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (ifa = list; ifa; ifa = ifa->ifa_next)
        if (ifa->ifa_addr && ifa->ifa_netmask && ifa->ifa_addr->sa_family == AF_INET)
            count++;
    jobjectArray out = (*env)->NewObjectArray(env, count * 3, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (ifa = list; ifa; ifa = ifa->ifa_next) {
        if (!ifa->ifa_addr || !ifa->ifa_netmask || ifa->ifa_addr->sa_family != AF_INET)
            continue;
        (*env)->SetObjectArrayElement(env, out, i++, (*env)->NewStringUTF(env, ifa->ifa_name));
        inet_ntop(AF_INET, &((struct sockaddr_in *) ifa->ifa_addr)->sin_addr, text, sizeof text);
        (*env)->SetObjectArrayElement(env, out, i++, (*env)->NewStringUTF(env, text));
        inet_ntop(AF_INET, &((struct sockaddr_in *) ifa->ifa_netmask)->sin_addr, text, sizeof text);
        (*env)->SetObjectArrayElement(env, out, i++, (*env)->NewStringUTF(env, text));
    }
    freeifaddrs(list);
    return out;
}

JNIEXPORT jint JNICALL Java_com_dorrelia_api_VpnServiceWrapper_closefd(JNIEnv *env, jobject self, jint fd) {
    return close_descriptor(fd);
}

JNIEXPORT jint JNICALL Java_com_dorrelia_api_XnVpnService_closefd(JNIEnv *env, jobject self, jint fd) {
    return close_descriptor(fd);
}
