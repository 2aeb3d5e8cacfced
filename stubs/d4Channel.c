/*
 * Stand-in for the d4Channel native library (DOT4 channels to a printer): a channel
 * is one TCP connection to any peer standing in for the printer. The read timeout is
 * library-wide, as the Java class holds no field for it.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>

#define D4(name) Java_com_hp_webapp_tablerock_devkit_proxy_StreamsInterface_##name
#define JETDIRECT_PORT 9100
#define TRIES 3
#define PAUSE_MICROS 200000

static int timeoutMillis;  /* 0 waits without end */

/* thisChannel holds the socket plus one, so that its 0 means no channel */
static jfieldID channelField(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "thisChannel", "I");
}

static int channel(JNIEnv *env, jobject self)
{
    return (*env)->GetIntField(env, self, channelField(env, self)) - 1;
}

static void setChannel(JNIEnv *env, jobject self, int fd)
{
    (*env)->SetIntField(env, self, channelField(env, self), fd + 1);
}

static jboolean openChannel(JNIEnv *env, jobject self, const char *host, int port, jboolean retry)
{
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *found, *a;
    char service[16];
    int tries = retry ? TRIES : 1, fd = -1;

    snprintf(service, sizeof service, "%d", port);
    while (fd < 0 && tries-- > 0 && getaddrinfo(host, service, &hints, &found) == 0) {
        for (a = found; a != NULL && fd < 0; a = a->ai_next) {
            fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
            if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(found);
        if (fd < 0 && tries > 0)
            usleep(PAUSE_MICROS);
    }
    if (fd < 0)
        return JNI_FALSE;
    setChannel(env, self, fd);
    return JNI_TRUE;
}

static jboolean openAddress(JNIEnv *env, jobject self, jstring address, int port, jboolean retry)
{
    const char *host = (*env)->GetStringUTFChars(env, address, NULL);
    jboolean opened = openChannel(env, self, host, port, retry);

    (*env)->ReleaseStringUTFChars(env, address, host);
    return opened;
}

JNIEXPORT jboolean JNICALL D4(openCDot4Channel)(JNIEnv *env, jobject self, jint channelNumber,
        jstring serviceName)
{
    return openChannel(env, self, "localhost", channelNumber, JNI_FALSE);
}

JNIEXPORT jboolean JNICALL D4(openCDot4ChannelName)(JNIEnv *env, jobject self, jstring address,
        jstring serviceName, jboolean retry)
{
    return openAddress(env, self, address, JETDIRECT_PORT, retry);
}

JNIEXPORT jboolean JNICALL D4(openCDot4ChannelNetName)(JNIEnv *env, jobject self, jstring address,
        jint portNum, jstring serviceName, jboolean retry)
{
    return openAddress(env, self, address, portNum == -1 ? JETDIRECT_PORT : portNum, retry);
}

JNIEXPORT jboolean JNICALL D4(closeCDot4Channel)(JNIEnv *env, jobject self)
{
    int fd = channel(env, self);

    if (fd < 0)
        return JNI_FALSE;
    close(fd);
    setChannel(env, self, -1);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL D4(read)(JNIEnv *env, jobject self, jbyteArray buffer)
{
    struct pollfd ready = { channel(env, self), POLLIN, 0 };
    jbyte *bytes;
    int n;

    if (ready.fd < 0)
        return -1;
    n = poll(&ready, 1, timeoutMillis > 0 ? timeoutMillis : -1);
    if (n <= 0)
        return n;
    bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    n = recv(ready.fd, bytes, (*env)->GetArrayLength(env, buffer), 0);
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, 0);
    return n > 0 ? n : -1;
}

static jboolean sendAll(JNIEnv *env, jobject self, const jbyte *bytes, jsize length)
{
    int fd = channel(env, self);
    ssize_t sent;

    while (fd >= 0 && length > 0 && (sent = send(fd, bytes, length, MSG_NOSIGNAL)) > 0) {
        bytes += sent;
        length -= sent;
    }
    return fd >= 0 && length == 0;
}

JNIEXPORT jboolean JNICALL D4(writeOneByte)(JNIEnv *env, jobject self, jint b)
{
    jbyte one = (jbyte) b;

    return sendAll(env, self, &one, 1);
}

JNIEXPORT jboolean JNICALL D4(writeByteArray)(JNIEnv *env, jobject self, jbyteArray buffer)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    jboolean sent = sendAll(env, self, bytes, (*env)->GetArrayLength(env, buffer));

    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    return sent;
}

JNIEXPORT jint JNICALL D4(available)(JNIEnv *env, jobject self)
{
    int fd = channel(env, self), count = 0;

    if (fd < 0 || ioctl(fd, FIONREAD, &count) != 0)
        return 0;
    return count;
}

JNIEXPORT void JNICALL D4(setTimeout)(JNIEnv *env, jobject self, jint t)
{
    timeoutMillis = t;
}
