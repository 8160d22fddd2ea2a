/*
 * Stand-in for the app's native library "main" (libmain.so), its engine and renderer, which is not
 * part of this project. It implements every native method that MainApplication, MainActivity and
 * FileIoThread declare over plain, thread-safe state: queues of requests that a caller fills
 * through com.garleno.ignis3.stubs.NativeEngine (the engine's part), and records of all that the
 * Java side reports, which NativeEngine reads back. Every other call is logged as a line, also
 * printed to standard output. It draws nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_REQUESTS 1024
#define MAX_TEXTS 256
#define PENDING 1

enum { WRITE, LOAD, PICK, LISTING, PAGE, REQUEST_KINDS };

typedef struct { jchar *chars; jsize length; } Text;
typedef struct { Text items[MAX_TEXTS]; int head, tail; } TextQueue;
typedef struct { int count, used; char **entries; } Listing;

typedef struct {
    int code;
    Text path, mime;
    jint mode, rendererId, page, capacity;
    jbyte *bytes; jsize byteCount;
    jlong maxLength;
    /* What the Java side reports */
    char *name, *rendererError;
    jlong lastModified;
    jint loadedRendererId, width, height, rows;
    jbyte *received; jsize receivedCount;
    jint *pixels;
    Listing *listing;
} Request;

typedef struct {
    Request requests[MAX_REQUESTS];
    int requestCount;
    int queue[REQUEST_KINDS][MAX_REQUESTS], head[REQUEST_KINDS], tail[REQUEST_KINDS];
    TextQueue urls, appChecks, copies;
    jchar *paste; jsize pasteLength, pasteCapacity;
    char *log; size_t logLength;
} State;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static State *current;

#define APP(name) JNIEXPORT JNICALL Java_com_garleno_ignis3_MainApplication_##name
#define ACTIVITY(name) JNIEXPORT JNICALL Java_com_garleno_ignis3_MainActivity_##name
#define IO(name) JNIEXPORT JNICALL Java_com_garleno_ignis3_FileIoThread_##name
#define ENGINE(name) JNIEXPORT JNICALL Java_com_garleno_ignis3_stubs_NativeEngine_##name
#define STATE(pointer) ((State *)(intptr_t)(pointer))
#define REQUEST(pointer, index) (&STATE(pointer)->requests[index])

static void record(State *state, const char *format, ...) __attribute__((format(printf, 2, 3)));
static void record(State *state, const char *format, ...) {
    char line[1024];
    va_list arguments;
    va_start(arguments, format);
    vsnprintf(line, sizeof line, format, arguments);
    va_end(arguments);
    pthread_mutex_lock(&lock);
    size_t length = strlen(line);
    state->log = realloc(state->log, state->logLength + length + 2);
    memcpy(state->log + state->logLength, line, length);
    state->logLength += length + 1;
    state->log[state->logLength - 1] = '\n';
    state->log[state->logLength] = 0;
    pthread_mutex_unlock(&lock);
    printf("native: %s\n", line);
    fflush(stdout);
}

/* A Java string as UTF-8 for the log, freed by the caller. */
static char *utf8(JNIEnv *env, jstring string) {
    if (string == NULL) return strdup("null");
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return copy;
}

static Text text(JNIEnv *env, jstring string) {
    Text t = { NULL, 0 };
    if (string == NULL) return t;
    t.length = (*env)->GetStringLength(env, string);
    t.chars = malloc((t.length + 1) * sizeof(jchar));
    (*env)->GetStringRegion(env, string, 0, t.length, t.chars);
    return t;
}

static jstring string(JNIEnv *env, Text t) {
    return t.chars == NULL ? NULL : (*env)->NewString(env, t.chars, t.length);
}

static void push(TextQueue *queue, Text t) {
    pthread_mutex_lock(&lock);
    queue->items[queue->tail++ % MAX_TEXTS] = t;
    pthread_mutex_unlock(&lock);
}

/* Hands out the oldest text once; the caller owns it. chars is NULL when the queue is empty. */
static Text pop(TextQueue *queue) {
    Text t = { NULL, 0 };
    pthread_mutex_lock(&lock);
    if (queue->head != queue->tail) t = queue->items[queue->head++ % MAX_TEXTS];
    pthread_mutex_unlock(&lock);
    return t;
}

/* The oldest text as a Java string, handed out once; null when the queue is empty. */
static jstring popString(JNIEnv *env, TextQueue *queue) {
    Text t = pop(queue);
    jstring result = string(env, t);
    free(t.chars);
    return result;
}

static int queueRequest(int kind, Request values) {
    pthread_mutex_lock(&lock);
    int index = current->requestCount++;
    values.code = PENDING;
    current->requests[index] = values;
    current->queue[kind][current->tail[kind]++] = index;
    pthread_mutex_unlock(&lock);
    return index;
}

/* Each request is handed out once; -1 when the queue of its kind is empty. */
static jint nextRequest(jlong pointer, int kind) {
    State *state = STATE(pointer);
    pthread_mutex_lock(&lock);
    jint index = state->head[kind] == state->tail[kind] ? -1 : state->queue[kind][state->head[kind]++];
    pthread_mutex_unlock(&lock);
    return index;
}

static void finish(jlong pointer, jint index, jint code) {
    pthread_mutex_lock(&lock);
    REQUEST(pointer, index)->code = code;
    pthread_mutex_unlock(&lock);
}

/* MainApplication */

jlong APP(getAllMemorySize)(JNIEnv *env, jclass class) { return sizeof(State); }

jlong APP(onCreateNative)(JNIEnv *env, jclass class, jobject assetManager, jint bezelSide, jint bezelBottom, jint bezelTabletBottom, jint bezelTop, jint sdkVersion, jstring osRelease, jstring osIncremental, jstring manufacturer, jstring device, jstring persistentAppFolderPath, jint hasAllManifestPermissions, jint hasPersistentAppFolderPermission) {
    State *state = calloc(1, sizeof(State));
    if (state == NULL) return 0;
    char *release = utf8(env, osRelease), *incremental = utf8(env, osIncremental), *maker = utf8(env, manufacturer), *deviceName = utf8(env, device), *folder = utf8(env, persistentAppFolderPath);
    record(state, "onCreateNative assets=%d bezels=%d,%d,%d,%d sdk=%d release=%s incremental=%s manufacturer=%s device=%s folder=%s permissions=%d folderPermission=%d", assetManager != NULL, bezelSide, bezelBottom, bezelTabletBottom, bezelTop, sdkVersion, release, incremental, maker, deviceName, folder, hasAllManifestPermissions, hasPersistentAppFolderPermission);
    free(release); free(incremental); free(maker); free(deviceName); free(folder);
    pthread_mutex_lock(&lock);
    current = state;
    pthread_mutex_unlock(&lock);
    return (jlong)(intptr_t)state;
}

jstring APP(getDocumentsSubfolderName)(JNIEnv *env, jclass class) { return (*env)->NewStringUTF(env, "AppFolder"); }

jstring APP(getNextUrlToVisit)(JNIEnv *env, jclass class) { return popString(env, &current->urls); }
jstring APP(getNextAppInstalledCheck)(JNIEnv *env, jclass class) { return popString(env, &current->appChecks); }

void APP(nextAppInstalledCheckDone)(JNIEnv *env, jclass class, jint success) { record(current, "appInstalled %d", success); }

jint APP(getIndexOfNextFileToPick)(JNIEnv *env, jclass class, jlong pointer) { return nextRequest(pointer, PICK); }

jint APP(getDataToCopy)(JNIEnv *env, jclass class, jcharArray buffer) {
    Text t = pop(&current->copies);
    if (t.chars == NULL) return 0;
    jsize length = (*env)->GetArrayLength(env, buffer);
    if (t.length < length) length = t.length;
    (*env)->SetCharArrayRegion(env, buffer, 0, length, t.chars);
    free(t.chars);
    return length;
}

void APP(clearPasteDataCache)(JNIEnv *env, jclass class) {
    pthread_mutex_lock(&lock);
    current->pasteLength = 0;
    pthread_mutex_unlock(&lock);
}

void APP(appendUtf16CharToPasteDataCache)(JNIEnv *env, jclass class, jchar c) {
    pthread_mutex_lock(&lock);
    if (current->pasteLength == current->pasteCapacity) {
        current->pasteCapacity = current->pasteCapacity * 2 + 64;
        current->paste = realloc(current->paste, current->pasteCapacity * sizeof(jchar));
    }
    current->paste[current->pasteLength++] = c;
    pthread_mutex_unlock(&lock);
}

/* MainActivity */

void ACTIVITY(onTouchEventNative)(JNIEnv *env, jclass class, jlong pointer, jint action, jint pointerId, jfloat x, jfloat y) {
    record(STATE(pointer), "touch action=%d pointer=%d x=%g y=%g", action, pointerId, x, y);
}

void ACTIVITY(setGamepadAxesNative)(JNIEnv *env, jclass class, jlong pointer, jstring deviceName, jfloat x, jfloat y, jfloat z, jfloat rx, jfloat ry, jfloat rz, jfloat ltrigger, jfloat rtrigger, jfloat hatX, jfloat hatY, jfloat wheel) {
    char *name = utf8(env, deviceName);
    record(STATE(pointer), "gamepad device=%s axes=%g,%g,%g,%g,%g,%g,%g,%g,%g,%g,%g", name, x, y, z, rx, ry, rz, ltrigger, rtrigger, hatX, hatY, wheel);
    free(name);
}

/* Takes every key but BACK (4), which it leaves to the system. */
jint ACTIVITY(onKeyEventNative)(JNIEnv *env, jclass class, jlong pointer, jint keyCode, jboolean down) {
    record(STATE(pointer), "key %d down=%d", keyCode, down);
    return keyCode != 4;
}

void ACTIVITY(surfaceCreatedNative)(JNIEnv *env, jclass class, jlong pointer, jobject surface) { record(STATE(pointer), "surfaceCreated surface=%d", surface != NULL); }

void ACTIVITY(surfaceChangedNative)(JNIEnv *env, jclass class, jlong pointer, jobject surface, jint format, jint width, jint height) {
    record(STATE(pointer), "surfaceChanged surface=%d format=%d width=%d height=%d", surface != NULL, format, width, height);
}

void ACTIVITY(surfaceDestroyedNative)(JNIEnv *env, jclass class, jlong pointer) { record(STATE(pointer), "surfaceDestroyed"); }

void ACTIVITY(surfaceRedrawNeededNative)(JNIEnv *env, jclass class, jlong pointer, jobject surface) { record(STATE(pointer), "surfaceRedrawNeeded surface=%d", surface != NULL); }

void ACTIVITY(notifyActivityLevel)(JNIEnv *env, jclass class, jlong pointer, jint level) { record(STATE(pointer), "activityLevel %d", level); }

void ACTIVITY(onContentRectChangedNative)(JNIEnv *env, jclass class, jlong pointer, jint x, jint y, jint width, jint height) {
    record(STATE(pointer), "contentRect x=%d y=%d width=%d height=%d", x, y, width, height);
}

void ACTIVITY(notifyPermissions)(JNIEnv *env, jclass class, jlong pointer, jint hasAllPermissions, jint hasPersistentFolderPermission) {
    record(STATE(pointer), "permissions all=%d folder=%d", hasAllPermissions, hasPersistentFolderPermission);
}

/* FileIoThread */

jint IO(getIndexOfNextDirectoryToList)(JNIEnv *env, jclass class, jlong pointer) { return nextRequest(pointer, LISTING); }
jint IO(getIndexOfNextFileToLoad)(JNIEnv *env, jclass class, jlong pointer) { return nextRequest(pointer, LOAD); }
jint IO(getIndexOfNextFileToWrite)(JNIEnv *env, jclass class, jlong pointer) { return nextRequest(pointer, WRITE); }
jint IO(getIndexOfNextPdfPageToRender)(JNIEnv *env, jclass class, jlong pointer) { return nextRequest(pointer, PAGE); }

jstring IO(getPathOfDirectoryToList)(JNIEnv *env, jclass class, jlong pointer, jint index, jstring appFolderPath) { return string(env, REQUEST(pointer, index)->path); }
jstring IO(getPathOfFileToLoad)(JNIEnv *env, jclass class, jlong pointer, jint index) { return string(env, REQUEST(pointer, index)->path); }
jstring IO(getPathOfFileToWrite)(JNIEnv *env, jclass class, jlong pointer, jint index) { return string(env, REQUEST(pointer, index)->path); }
jstring IO(getMimeOfFileToWrite)(JNIEnv *env, jclass class, jlong pointer, jint index) { return string(env, REQUEST(pointer, index)->mime); }
jint IO(getFileWriteMode)(JNIEnv *env, jclass class, jlong pointer, jint index) { return REQUEST(pointer, index)->mode; }
jlong IO(getMaxLengthOfFileToLoad)(JNIEnv *env, jclass class, jlong pointer, jint index, jlong lengthFromGetLength) { return REQUEST(pointer, index)->maxLength; }
jint IO(getPdfRendererId)(JNIEnv *env, jclass class, jlong pointer, jint index) { return REQUEST(pointer, index)->rendererId; }
jint IO(getPdfPageNumber)(JNIEnv *env, jclass class, jlong pointer, jint index) { return REQUEST(pointer, index)->page; }
jint IO(getPdfBufferCapacity)(JNIEnv *env, jclass class, jlong pointer, jint index) { return REQUEST(pointer, index)->capacity; }

jbyteArray IO(getBytesToWrite)(JNIEnv *env, jclass class, jlong pointer, jint index) {
    Request *request = REQUEST(pointer, index);
    jbyteArray bytes = (*env)->NewByteArray(env, request->byteCount);
    if (bytes != NULL) (*env)->SetByteArrayRegion(env, bytes, 0, request->byteCount, request->bytes);
    return bytes;
}

void IO(fileToWriteIsDoneProcessing)(JNIEnv *env, jclass class, jlong pointer, jint index, jint errorCode) { finish(pointer, index, errorCode); }
void IO(pageToRenderIsDoneProcessing)(JNIEnv *env, jclass class, jlong pointer, jint index, jint errorCode) { finish(pointer, index, errorCode); }

void IO(fileToLoadIsDoneProcessing)(JNIEnv *env, jclass class, jlong pointer, jint index, jint errorCode, jint pdfRendererId, jstring pdfRendererError) {
    Request *request = REQUEST(pointer, index);
    request->loadedRendererId = pdfRendererId;
    if (pdfRendererError != NULL) request->rendererError = utf8(env, pdfRendererError);
    finish(pointer, index, errorCode);
}

void IO(learnedNameOfFile)(JNIEnv *env, jclass class, jlong pointer, jint index, jstring name) { REQUEST(pointer, index)->name = utf8(env, name); }
void IO(learnedLastModifiedTimeOfFile)(JNIEnv *env, jclass class, jlong pointer, jint index, jlong lastModified) { REQUEST(pointer, index)->lastModified = lastModified; }

void IO(loadedSomeFileBytes)(JNIEnv *env, jclass class, jlong pointer, jint index, jbyteArray buffer, jint count) {
    Request *request = REQUEST(pointer, index);
    request->received = realloc(request->received, request->receivedCount + count);
    (*env)->GetByteArrayRegion(env, buffer, 0, count, request->received + request->receivedCount);
    request->receivedCount += count;
}

/* Room for count entries; 0 when it can't be had. */
jlong IO(allocateMemoryForListing)(JNIEnv *env, jclass class, jlong pointer, jint index, jint count) {
    Listing *listing = calloc(1, sizeof(Listing));
    if (listing == NULL || (listing->entries = calloc(count + 1, sizeof(char *))) == NULL) {
        free(listing);
        return 0;
    }
    listing->count = count;
    return (jlong)(intptr_t)listing;
}

/* Each entry reads "<isFile> <lastModified> <length> <name>"; entries past the count are dropped. */
void IO(learnedContentInfo)(JNIEnv *env, jclass class, jlong pointer, jint directoryIndex, jlong listMemory, jint isFile, jstring name, jlong lastModified, jlong length) {
    Listing *listing = (Listing *)(intptr_t)listMemory;
    if (listing->used == listing->count) return;
    char *entryName = utf8(env, name);
    char *entry = malloc(strlen(entryName) + 64);
    sprintf(entry, "%d %lld %lld %s", isFile, (long long)lastModified, (long long)length, entryName);
    free(entryName);
    listing->entries[listing->used++] = entry;
}

void IO(doneWithListing)(JNIEnv *env, jclass class, jlong pointer, jint index, jlong listMemory, jint errorCode) {
    REQUEST(pointer, index)->listing = (Listing *)(intptr_t)listMemory;
    finish(pointer, index, errorCode);
}

void IO(renderedPdfPageRow)(JNIEnv *env, jclass class, jlong pointer, jint index, jintArray buffer, jint row, jint width, jint height) {
    Request *request = REQUEST(pointer, index);
    if (request->pixels == NULL) {
        request->pixels = calloc((size_t)width * height, sizeof(jint));
        request->width = width;
        request->height = height;
    }
    (*env)->GetIntArrayRegion(env, buffer, 0, width, request->pixels + (size_t)row * width);
    request->rows++;
}

/* NativeEngine: the engine's part, played by a caller */

static jbyte *copyBytes(JNIEnv *env, jbyteArray array, jsize *count) {
    *count = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    jbyte *bytes = malloc(*count + 1);
    if (*count > 0) (*env)->GetByteArrayRegion(env, array, 0, *count, bytes);
    return bytes;
}

jint ENGINE(queueWrite)(JNIEnv *env, jclass class, jstring path, jstring mime, jint mode, jbyteArray bytes) {
    Request request = { .path = text(env, path), .mime = text(env, mime), .mode = mode };
    request.bytes = copyBytes(env, bytes, &request.byteCount);
    return queueRequest(WRITE, request);
}

jint ENGINE(queueLoad)(JNIEnv *env, jclass class, jstring path, jlong maxLength) {
    return queueRequest(LOAD, (Request){ .path = text(env, path), .maxLength = maxLength });
}

jint ENGINE(queuePick)(JNIEnv *env, jclass class, jlong maxLength) { return queueRequest(PICK, (Request){ .maxLength = maxLength }); }

jint ENGINE(queueListing)(JNIEnv *env, jclass class, jstring path) { return queueRequest(LISTING, (Request){ .path = text(env, path) }); }

jint ENGINE(queuePdfPage)(JNIEnv *env, jclass class, jint rendererId, jint page, jint capacity) {
    return queueRequest(PAGE, (Request){ .rendererId = rendererId, .page = page, .capacity = capacity });
}

void ENGINE(queueUrl)(JNIEnv *env, jclass class, jstring url) { push(&current->urls, text(env, url)); }
void ENGINE(queueAppInstalledCheck)(JNIEnv *env, jclass class, jstring packageName) { push(&current->appChecks, text(env, packageName)); }
void ENGINE(queueCopy)(JNIEnv *env, jclass class, jstring copied) { push(&current->copies, text(env, copied)); }

jint ENGINE(result)(JNIEnv *env, jclass class, jint index) {
    pthread_mutex_lock(&lock);
    jint code = current->requests[index].code;
    pthread_mutex_unlock(&lock);
    return code;
}

static jstring utf8String(JNIEnv *env, const char *chars) { return chars == NULL ? NULL : (*env)->NewStringUTF(env, chars); }

jstring ENGINE(name)(JNIEnv *env, jclass class, jint index) { return utf8String(env, current->requests[index].name); }

jlong ENGINE(lastModified)(JNIEnv *env, jclass class, jint index) { return current->requests[index].lastModified; }

jbyteArray ENGINE(bytes)(JNIEnv *env, jclass class, jint index) {
    Request *request = &current->requests[index];
    jbyteArray bytes = (*env)->NewByteArray(env, request->receivedCount);
    (*env)->SetByteArrayRegion(env, bytes, 0, request->receivedCount, request->received);
    return bytes;
}

jint ENGINE(rendererId)(JNIEnv *env, jclass class, jint index) { return current->requests[index].loadedRendererId; }

jstring ENGINE(rendererError)(JNIEnv *env, jclass class, jint index) { return utf8String(env, current->requests[index].rendererError); }

jobjectArray ENGINE(listing)(JNIEnv *env, jclass class, jint index) {
    Listing *listing = current->requests[index].listing;
    if (listing == NULL) return NULL;
    jobjectArray entries = (*env)->NewObjectArray(env, listing->used, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < listing->used; ++i) (*env)->SetObjectArrayElement(env, entries, i, (*env)->NewStringUTF(env, listing->entries[i]));
    return entries;
}

/* width, height, rows received, then the pixels row by row */
jintArray ENGINE(page)(JNIEnv *env, jclass class, jint index) {
    Request *request = &current->requests[index];
    jsize pixelCount = request->width * request->height;
    jintArray page = (*env)->NewIntArray(env, 3 + pixelCount);
    jint size[3] = { request->width, request->height, request->rows };
    (*env)->SetIntArrayRegion(env, page, 0, 3, size);
    if (pixelCount > 0) (*env)->SetIntArrayRegion(env, page, 3, pixelCount, request->pixels);
    return page;
}

jstring ENGINE(pasteCache)(JNIEnv *env, jclass class) {
    pthread_mutex_lock(&lock);
    jstring paste = (*env)->NewString(env, current->paste, current->pasteLength);
    pthread_mutex_unlock(&lock);
    return paste;
}

jstring ENGINE(log)(JNIEnv *env, jclass class) {
    pthread_mutex_lock(&lock);
    jstring log = (*env)->NewStringUTF(env, current->log == NULL ? "" : current->log);
    pthread_mutex_unlock(&lock);
    return log;
}
