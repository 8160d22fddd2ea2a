package com.garleno.ignis3;

import static com.garleno.ignis3.TestSupport.logLines;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.garleno.ignis3.stubs.Device;
import com.garleno.ignis3.stubs.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** What the 50 ms poll and the clipboard listener serve. */
@RunWith(RobolectricTestRunner.class)
public class PollJobsTest {

    private static ClipboardManager clipboard() {
        return (ClipboardManager) MainApplication.instance.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void urlAndSettingsScreenOpen() throws Exception {
        Activity activity = Device.start().get();
        NativeEngine.queueUrl("https://example.com/page");
        Device.poll();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/page"), view.getData());
        NativeEngine.queueUrl("BluetoothSettings");
        Device.poll();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsScreenThatNothingOpensShowsAToast() throws Exception {
        Device.start();
        shadowOf(MainApplication.instance).checkActivities(true);
        NativeEngine.queueUrl("BluetoothSettings");
        Device.poll();
        assertEquals("Your device doesn't support bluetooth", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPermissionsAreRequestedAndTheResultReported() throws Exception {
        Activity activity = Device.start().get();
        shadowOf(MainApplication.instance).grantPermissions("android.permission.INTERNET");
        NativeEngine.queueUrl("RequestMissingPermissions");
        Device.poll();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainApplication.REQUEST_PERMISSIONS_CODE, request.requestCode);
        assertArrayEquals(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" }, request.requestedPermissions);
        shadowOf(MainApplication.instance).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0, 0 });
        assertEquals(List.of("permissions all=1 folder=0"), logLines("permissions"));
    }

    @Test
    public void appInstalledCheckAnswersOneOrZero() throws Exception {
        Device.start();
        NativeEngine.queueAppInstalledCheck(MainApplication.instance.getPackageName());
        Device.poll();
        NativeEngine.queueAppInstalledCheck("com.example.not.installed");
        Device.poll();
        assertEquals(List.of("appInstalled 1", "appInstalled 0"), logLines("appInstalled"));
    }

    @Test
    public void copiedTextLandsOnTheClipboardExactly() throws Exception {
        Device.start();
        NativeEngine.queueCopy("hello");
        Device.poll();
        assertEquals("hello", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        clipboard().setPrimaryClip(ClipData.newPlainText(null, "kept"));
        Device.poll();
        assertEquals("kept", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void clipboardTextReachesThePasteCache() throws Exception {
        Device.start();
        clipboard().setPrimaryClip(ClipData.newPlainText(null, "pasted \u00e9"));
        assertEquals("pasted \u00e9", NativeEngine.pasteCache());
        clipboard().setPrimaryClip(ClipData.newRawUri(null, Uri.parse("content://x/y")));
        assertEquals("", NativeEngine.pasteCache());
        clipboard().setPrimaryClip(ClipData.newPlainText(null, "at start"));
        MainApplication.instance.onCreate();
        assertEquals("at start", NativeEngine.pasteCache());
    }
}
