/*
 * Stand-in for the PMLJNI native library and the printer behind it: the native
 * methods of pml.PMLNativeInterface over printer objects held in memory, one set
 * of objects for each registered port.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PML(name) Java_com_hp_webapp_tablerock_devkit_pml_PMLNativeInterface_##name
#define PML_EXCEPTION "com/hp/webapp/tablerock/devkit/pml/PMLException"
#define ATTRIBUTE_EXCEPTION "com/hp/webapp/tablerock/devkit/pml/PrinterObjectAttributeException"

enum type { BYTES, INTEGER, LONG, FLOAT, STRING };

struct object {
    char *oid;
    enum type type;
    char *data;        /* a byte array, or a string in modified UTF-8 */
    jsize length;
    jvalue number;     /* an integer, a long or a float */
    int notify;        /* notification switched on */
    int pending;       /* set since notification was switched on or last checked */
    struct object *next;
};

struct port {
    char *name;
    struct object *objects;
    struct port *next;
};

static struct port *ports;
static struct port **handles;  /* handles[h - 1] is the port of handle h, NULL once unregistered */
static int handleCount;

static void fail(JNIEnv *env, const char *className, const char *format, const char *what)
{
    char message[512];

    snprintf(message, sizeof message, format, what);
    (*env)->ThrowNew(env, (*env)->FindClass(env, className), message);
}

static void println(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));

    (*env)->CallVoidMethod(env, out,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, line));
}

/* Compares two OIDs numerically, component by component: 1.2.9 < 1.2.10 < 1.3 */
static int compareOids(const char *a, const char *b)
{
    while (*a != '\0' && *b != '\0') {
        char *endA, *endB;
        unsigned long x = strtoul(a, &endA, 10), y = strtoul(b, &endB, 10);

        if (x != y)
            return x < y ? -1 : 1;
        a = endA + (*endA != '\0');
        b = endB + (*endB != '\0');
    }
    return (*a != '\0') - (*b != '\0');
}

static struct port *portOf(JNIEnv *env, jint handle)
{
    char number[16];

    if (handle >= 1 && handle <= handleCount && handles[handle - 1] != NULL)
        return handles[handle - 1];
    snprintf(number, sizeof number, "%d", (int) handle);
    fail(env, PML_EXCEPTION, "PMLJNI: handle %s is not registered", number);
    return NULL;
}

enum lookup { FIND, REQUIRE, CREATE };

/* The object the handle's printer holds under objectName: NULL where it holds none,
   an exception too with REQUIRE, a new object with CREATE */
static struct object *lookup(JNIEnv *env, jint handle, jstring objectName, enum lookup mode)
{
    struct port *port = portOf(env, handle);
    struct object *o;
    const char *oid;

    if (port == NULL)
        return NULL;
    oid = (*env)->GetStringUTFChars(env, objectName, NULL);
    for (o = port->objects; o != NULL && compareOids(o->oid, oid) != 0; o = o->next)
        ;
    if (o == NULL && mode == CREATE) {
        o = calloc(1, sizeof *o);
        o->oid = strdup(oid);
        o->next = port->objects;
        port->objects = o;
    }
    if (o == NULL && mode == REQUIRE)
        fail(env, ATTRIBUTE_EXCEPTION, "PMLJNI: the printer holds no object %s", oid);
    (*env)->ReleaseStringUTFChars(env, objectName, oid);
    return o;
}

static struct object *store(JNIEnv *env, jint handle, jstring objectName, enum type type)
{
    struct object *o = lookup(env, handle, objectName, CREATE);

    if (o != NULL) {
        free(o->data);
        o->data = NULL;
        o->type = type;
        o->pending |= o->notify;
    }
    return o;
}

static jobject box(JNIEnv *env, const char *className, const char *signature, jvalue number)
{
    jclass boxClass = (*env)->FindClass(env, className);

    return (*env)->CallStaticObjectMethodA(env, boxClass,
            (*env)->GetStaticMethodID(env, boxClass, "valueOf", signature), &number);
}

static jobject value(JNIEnv *env, struct object *o)
{
    jbyteArray bytes;

    switch (o->type) {
    case BYTES:
        bytes = (*env)->NewByteArray(env, o->length);
        (*env)->SetByteArrayRegion(env, bytes, 0, o->length, (jbyte *) o->data);
        return bytes;
    case INTEGER:
        return box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", o->number);
    case LONG:
        return box(env, "java/lang/Long", "(J)Ljava/lang/Long;", o->number);
    case FLOAT:
        return box(env, "java/lang/Float", "(F)Ljava/lang/Float;", o->number);
    default:
        return (*env)->NewStringUTF(env, o->data);
    }
}

JNIEXPORT jobject JNICALL PML(PMLGetObjectValue)(JNIEnv *env, jobject self, jint handle,
        jstring objectName, jint flags)
{
    struct object *o = lookup(env, handle, objectName, REQUIRE);

    return o == NULL ? NULL : value(env, o);
}

JNIEXPORT jobjectArray JNICALL PML(PMLGetNextObjectValue)(JNIEnv *env, jobject self, jint handle,
        jstring objectName)
{
    struct port *port = portOf(env, handle);
    struct object *o, *next = NULL;
    jobjectArray pair;
    const char *oid;

    if (port == NULL)
        return NULL;
    oid = (*env)->GetStringUTFChars(env, objectName, NULL);
    for (o = port->objects; o != NULL; o = o->next)
        if (compareOids(o->oid, oid) > 0 && (next == NULL || compareOids(o->oid, next->oid) < 0))
            next = o;
    if (next == NULL)
        fail(env, PML_EXCEPTION, "PMLJNI: no object follows %s", oid);
    (*env)->ReleaseStringUTFChars(env, objectName, oid);
    if (next == NULL)
        return NULL;
    pair = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/Object"), NULL);
    (*env)->SetObjectArrayElement(env, pair, 0, (*env)->NewStringUTF(env, next->oid));
    (*env)->SetObjectArrayElement(env, pair, 1, value(env, next));
    return pair;
}

JNIEXPORT jint JNICALL PML(SetNativePMLByteArrayType)(JNIEnv *env, jobject self, jint handle,
        jstring objectName, jbyteArray dataToSet, jint fullTraverse)
{
    struct object *o = store(env, handle, objectName, BYTES);

    if (o != NULL) {
        o->length = (*env)->GetArrayLength(env, dataToSet);
        o->data = malloc(o->length + 1);
        (*env)->GetByteArrayRegion(env, dataToSet, 0, o->length, (jbyte *) o->data);
    }
    return 0;
}

#define SET_NUMBER(name, javaType, type, member) \
JNIEXPORT jint JNICALL PML(name)(JNIEnv *env, jobject self, jint handle, \
        jstring objectName, javaType dataToSet, jint fullTraverse) \
{ \
    struct object *o = store(env, handle, objectName, type); \
 \
    if (o != NULL) \
        o->number.member = dataToSet; \
    return 0; \
}

SET_NUMBER(SetNativePMLIntegerType, jint, INTEGER, i)
SET_NUMBER(SetNativePMLLongType, jlong, LONG, j)
SET_NUMBER(SetNativePMLFloatType, jfloat, FLOAT, f)

JNIEXPORT jint JNICALL PML(SetNativePMLStringType)(JNIEnv *env, jobject self, jint handle,
        jstring objectName, jstring dataToSet, jint fullTraverse)
{
    struct object *o = store(env, handle, objectName, STRING);
    const char *text;

    if (o != NULL) {
        text = (*env)->GetStringUTFChars(env, dataToSet, NULL);
        o->data = strdup(text);
        (*env)->ReleaseStringUTFChars(env, dataToSet, text);
    }
    return 0;
}

JNIEXPORT jboolean JNICALL PML(PMLEnableNotification)(JNIEnv *env, jobject self, jint handle,
        jstring objectName)
{
    struct object *o = lookup(env, handle, objectName, FIND);

    if (o == NULL)
        return JNI_FALSE;
    o->notify = 1;
    o->pending = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL PML(PMLDisableNotification)(JNIEnv *env, jobject self, jint handle,
        jstring objectName)
{
    struct object *o = lookup(env, handle, objectName, FIND);

    if (o != NULL)
        o->notify = o->pending = 0;
}

JNIEXPORT jint JNICALL PML(PMLRegister)(JNIEnv *env, jobject self, jstring portName)
{
    const char *name = (*env)->GetStringUTFChars(env, portName, NULL);
    struct port *port;

    for (port = ports; port != NULL && strcmp(port->name, name) != 0; port = port->next)
        ;
    if (port == NULL) {
        port = calloc(1, sizeof *port);
        port->name = strdup(name);
        port->next = ports;
        ports = port;
    }
    (*env)->ReleaseStringUTFChars(env, portName, name);
    handles = realloc(handles, (handleCount + 1) * sizeof *handles);
    handles[handleCount++] = port;
    return handleCount;
}

JNIEXPORT void JNICALL PML(PMLUnRegister)(JNIEnv *env, jobject self, jint handle)
{
    if (portOf(env, handle) != NULL)
        handles[handle - 1] = NULL;
}

JNIEXPORT void JNICALL PML(PMLCheckTraps)(JNIEnv *env, jobject self, jint handle)
{
    struct port *port = portOf(env, handle);
    struct object *o;
    char line[512];

    for (o = port == NULL ? NULL : port->objects; o != NULL; o = o->next)
        if (o->pending) {
            o->pending = 0;
            snprintf(line, sizeof line, "-------> PMLJNI: trap on port %s, object %s was set",
                    port->name, o->oid);
            println(env, line);
        }
}
