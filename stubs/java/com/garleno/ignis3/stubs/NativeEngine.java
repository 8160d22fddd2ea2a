package com.garleno.ignis3.stubs;

/**
 * Stand-in control of the native library stand-in (stubs/native/main.c): through it a caller plays
 * the engine's part. It queues requests for the Java side to serve and reads back what the Java
 * side reported. The library is the one MainApplication loads, so the app must be created first.
 */
public final class NativeEngine {
    /** What result() answers while a request has not been reported done. */
    public static final int PENDING = 1;

    public static native int queueWrite(String path, String mime, int mode, byte[] bytes);
    public static native int queueLoad(String path, long maxLength);
    public static native int queuePick(long maxLength);
    public static native int queueListing(String path);
    public static native int queuePdfPage(int rendererId, int page, int capacity);
    public static native void queueUrl(String url);
    public static native void queueAppInstalledCheck(String packageName);
    public static native void queueCopy(String text);

    public static native int result(int index);
    public static native String name(int index);
    public static native long lastModified(int index);
    public static native byte[] bytes(int index);
    public static native int rendererId(int index);
    public static native String rendererError(int index);
    /** Each entry reads "isFile lastModified length name". */
    public static native String[] listing(int index);
    /** Width, height and rows received, then the pixels row by row. */
    public static native int[] page(int index);
    public static native String pasteCache();
    /** Every other call the Java side made, a line each. */
    public static native String log();
}
