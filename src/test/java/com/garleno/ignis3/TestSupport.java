package com.garleno.ignis3;

import static org.junit.Assert.assertNotEquals;

import com.garleno.ignis3.stubs.NativeEngine;

import java.util.List;
import java.util.stream.Collectors;

/** Reads what the app reported to the native stand-in. */
final class TestSupport {
    /** The request's error code once the Java side has reported it done. */
    static int await(int index) throws InterruptedException {
        for (int i = 0; i < 1000 && NativeEngine.result(index) == NativeEngine.PENDING; ++i) Thread.sleep(10);
        assertNotEquals("request " + index + " was never reported done", NativeEngine.PENDING, NativeEngine.result(index));
        return NativeEngine.result(index);
    }

    /** The lines of the native stand-in's log that start with prefix. */
    static List<String> logLines(String prefix) {
        return NativeEngine.log().lines().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }
}
