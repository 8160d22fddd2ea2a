package com.garleno.ignis3;

import static com.garleno.ignis3.TestSupport.SUCCESS;
import static com.garleno.ignis3.TestSupport.await;
import static com.garleno.ignis3.TestSupport.grantAppFolder;
import static com.garleno.ignis3.TestSupport.logLines;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garleno.ignis3.stubs.Device;
import com.garleno.ignis3.stubs.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The app folder grant, then writes, loads and listings through FileIoThread. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void pickedAppFolderIsPersistedAndReported() throws Exception {
        Activity activity = Device.start().get();
        assertEquals(null, MainApplication.instance.getPersistentAppFolder());
        grantAppFolder(activity);
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
        assertEquals(List.of("permissions all=0 folder=1"), logLines("permissions"));
        assertNotNull(MainApplication.instance.getPersistentAppFolder());
    }

    @Test
    public void writeAppendReplaceRenameAndDelete() throws Exception {
        File folder = grantAppFolder(Device.start().get());
        File file = new File(folder, "notes/a.txt");
        assertEquals(SUCCESS, await(NativeEngine.queueWrite("notes/a.txt", "text/plain", 0, utf8("hello"))));
        assertEquals("hello", Files.readString(file.toPath()));
        assertEquals(SUCCESS, await(NativeEngine.queueWrite("notes/a.txt", "text/plain", 1, utf8(" world"))));
        assertEquals("hello world", Files.readString(file.toPath()));
        assertEquals(SUCCESS, await(NativeEngine.queueWrite("notes/a.txt", "text/plain", 0, utf8("bye"))));
        assertEquals("bye", Files.readString(file.toPath()));
        assertEquals(SUCCESS, await(NativeEngine.queueWrite("notes/a.txt", "text/plain", 2, utf8("b\u00e9.txt"))));
        assertFalse(file.exists());
        File renamed = new File(folder, "notes/b\u00e9.txt");
        assertEquals("bye", Files.readString(renamed.toPath()));
        assertEquals(SUCCESS, await(NativeEngine.queueWrite("notes/b\u00e9.txt", "text/plain", 0, new byte[0])));
        assertFalse(renamed.exists());
    }

    @Test
    public void writeErrors() throws Exception {
        Activity activity = Device.start().get();
        assertEquals("CANT_ACCESS_APP_FOLDER", -1, await(NativeEngine.queueWrite("a.txt", "text/plain", 0, utf8("hello"))));
        File folder = grantAppFolder(activity);
        Files.write(new File(folder, "maps").toPath(), utf8("a file"));
        assertEquals("COULDNT_CREATE_SUBDIRECTORY", -21, await(NativeEngine.queueWrite("maps/a.txt", "text/plain", 0, utf8("hello"))));
        assertArrayEquals(new String[] { "maps" }, folder.list());
        Files.write(new File(folder, "b.txt").toPath(), utf8("b"));
        assertEquals("RENAME_FAILED", -26, await(NativeEngine.queueWrite("b.txt", "text/plain", 2, utf8("maps"))));
        assertEquals("b", Files.readString(new File(folder, "b.txt").toPath()));
    }

    @Test
    public void loadGivesNameTimeAndEveryByte() throws Exception {
        File folder = grantAppFolder(Device.start().get());
        byte[] content = new byte[2500];
        for (int i = 0; i < content.length; ++i) content[i] = (byte) (i * 7);
        File file = new File(folder, "data/big.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        int index = NativeEngine.queueLoad("data/big.bin", 10000);
        assertEquals(SUCCESS, await(index));
        assertEquals("big.bin", NativeEngine.name(index));
        assertEquals(file.lastModified(), NativeEngine.lastModified(index));
        assertArrayEquals(content, NativeEngine.bytes(index));
    }

    @Test
    public void loadErrors() throws Exception {
        File folder = grantAppFolder(Device.start().get());
        Files.write(new File(folder, "empty.txt").toPath(), new byte[0]);
        Files.write(new File(folder, "ten.txt").toPath(), utf8("0123456789"));
        assertEquals("FILE_NOT_FOUND", -10, await(NativeEngine.queueLoad("missing.txt", 100)));
        assertEquals("SUBDIRECTORY_NOT_FOUND", -11, await(NativeEngine.queueLoad("nowhere/ten.txt", 100)));
        assertEquals("COULDNT_GET_FILE_SIZE", -12, await(NativeEngine.queueLoad("empty.txt", 100)));
        assertEquals("FILE_TOO_LARGE", -13, await(NativeEngine.queueLoad("ten.txt", 9)));
    }

    @Test
    public void listingGivesFilesAndFoldersAndCreatesAMissingFolder() throws Exception {
        File folder = grantAppFolder(Device.start().get());
        File list = new File(folder, "list");
        new File(list, "sub").mkdirs();
        File file = new File(list, "f.txt");
        Files.write(file.toPath(), utf8("12345"));
        int index = NativeEngine.queueListing("list");
        assertEquals(SUCCESS, await(index));
        String[] entries = NativeEngine.listing(index);
        Arrays.sort(entries);
        assertArrayEquals(new String[] { "0 0 0 sub", "1 " + file.lastModified() + " 5 f.txt" }, entries);

        int fresh = NativeEngine.queueListing("fresh");
        assertEquals(SUCCESS, await(fresh));
        assertEquals(0, NativeEngine.listing(fresh).length);
        assertTrue(new File(folder, "fresh").isDirectory());
    }
}
