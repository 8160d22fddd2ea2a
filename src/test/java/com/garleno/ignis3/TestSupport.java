package com.garleno.ignis3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;

import com.garleno.ignis3.stubs.Device;
import com.garleno.ignis3.stubs.ExternalStorageProvider;
import com.garleno.ignis3.stubs.NativeEngine;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/** Plays the engine's and the user's parts, and reads what the app reported to the native stand-in. */
final class TestSupport {
    static final int SUCCESS = 0;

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

    /** The app folder grant as the app gets it: native asks for the folder, the user picks it in the tree picker. */
    static File grantAppFolder(Activity activity) {
        NativeEngine.queueUrl("PickAppFolderForPermission");
        Device.poll();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(MainApplication.REQUEST_CODE_FOLDER_PERMISSION, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:Documents/" + MainApplication.documentsSubfolderName)));
        return new File(MainApplication.getPersistentAppFolderPath());
    }
}
