/*
 * Starts the native side of the app and services its requests from Java. onCreate loads the native
 * library, measures navigation and status bar sizes and creates the native state, kept in
 * nativeMemoryPointer. Any failure is stored in creationError or creationException and shown as a
 * toast, and setup stops there. On success it starts eight FileIoThread instances, mirrors the
 * system clipboard into a native paste cache and schedules run(). run() re-posts itself on the
 * main looper every 50 ms to pull pending URLs, settings screens, permission and file-pick
 * requests, app-installed checks and copy data from native code. MainActivity shares the static
 * fields and reports picker and permission results back.
 */
package com.garleno.ignis3;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as its own clipboard listener and as the Runnable that the main-thread handler re-posts
 * for polling.
 */
public class MainApplication extends Application implements ClipboardManager.OnPrimaryClipChangedListener, Runnable {
    
    /**
     * Set when loading the library or creating native state fails; either being non-null makes
     * creationFailed() true, and callers then skip native calls.
     */
    public static Error creationError;
    public static Exception creationException;

    static boolean creationFailed() {
        return creationException != null || creationError != null;
    }
    /**
     * Handle returned by onCreateNative and passed back on native calls; 0 means allocation
     * failed, which onCreate turns into creationError.
     */
    public static long nativeMemoryPointer;
    /**
     * Must be set before getPersistentAppFolderPath is called, since that method appends it to the
     * folder path.
     */
    public static String documentsSubfolderName;
    public static MainApplication instance;
    /**
     * Set by MainActivity.onCreate; run() starts intents, the permission dialog and the pickers
     * through it.
     */
    static MainActivity activity;
    /**
     * Request codes for the permission dialog, the folder picker and the file picker;
     * MainActivity.onActivityResult compares the last two to tell their results apart.
     */
    static final int REQUEST_PERMISSIONS_CODE = 20154;
    static final int REQUEST_CODE_FOLDER_PERMISSION = 20155;
    static final int REQUEST_CODE_SYSTEM_PICKFILE = 20156;
    /**
     * API level from which getPersistentAppFolderPath uses the public Documents directory and
     * getPersistentAppFolder stops falling back to a plain File.
     */
    public static final int SDK_VERSION_THAT_FORBIDS_ACCESS_TO_EXTERNAL_STORAGE_ROOT = 30;
    
    private static ClipboardManager clipboardManager;
    /**
     * Buffer reused on every poll: getDataToCopy fills it with UTF-16 units and returns how many
     * it used.
     */
    private static char[] copyData = new char[500];
    
    /**
     * Handler on the main looper, so run() and everything it starts execute on the UI thread.
     */
    private Handler handler;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        instance = this;
        
        // Load the main native library
        try {
            // Must succeed before any native method below; on failure the rest of setup, including
            // the polling loop, never starts.
            System.loadLibrary("main");
        } catch(Exception e) {
            creationException = e;
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
            return;
        } catch(Error error) {
            creationError = error;
            Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        
        // Work out how much room the navigation bar and the status bar take from the screen
        Resources resources = getResources();
        boolean hasHardwareBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // Large and extra-large screen layouts are treated as tablets.
        boolean isLargeScreen = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean isScreenPortrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int resourceId;
        resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // Platform dimension for the navigation bar height, or 0 when the resource is not found.
        int navigationBarHeight = resourceId != 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        int bezelSide = 0;
        int bezelBottom = 0;
        int bezelTabletBottom = 0;
        // One bezel at most takes the navigation bar: a portrait phone with a 126 px bar gets
        // bezelBottom 126, in landscape bezelSide 126, and a tablet with a hardware back key gets
        // none.
        if (isLargeScreen) {
            // Tablets only show a navigation bar when there is no hardware back key
            if (!hasHardwareBackKey) {
                bezelTabletBottom = navigationBarHeight;
            }
        } else {
            // phones
            if (isScreenPortrait) {
                bezelBottom = navigationBarHeight;
            } else {
                bezelSide = navigationBarHeight;
            }
        }
        int statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // Status bar height goes to the top bezel in every layout, or 0 if the resource is
        // missing.
        int bezelTop = statusBarHeightId > 0 ? resources.getDimensionPixelSize(statusBarHeightId) : 0;
        
        // Must run before getPersistentAppFolderPath, which the onCreateNative arguments call
        // next.
        documentsSubfolderName = getDocumentsSubfolderName();
        try {
            // Passes the bezels, OS and device identifiers, the folder path and both permission
            // flags; hasPersistentAppFolderPermission also creates that folder if missing.
            nativeMemoryPointer = onCreateNative(getAssets(), bezelSide, bezelBottom, bezelTabletBottom, bezelTop, Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL, Build.MANUFACTURER, Build.DEVICE, getPersistentAppFolderPath(), hasAllManifestPermissions(), hasPersistentAppFolderPermission());
        } catch (Exception error) {
            creationException = error;
            Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
            return;
        } catch (Error error) {
            creationError = error;
            Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        // A zero handle without an exception is recorded as an Error naming the size native code
        // tried to map, so creationFailed() covers this case too.
        if (nativeMemoryPointer == 0) {
            creationError = new Error("mmap failed to allocate " + getAllMemorySize() + " bytes");
            Toast.makeText(getApplicationContext(), creationError.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        
        // Started only once native state exists; the thread objects are not kept here.
        for (int i = 0; i < 8; ++i) {
            new FileIoThread().start();
        }
        
        // Setup clipboard callback and initial update of clipboard cache.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.addPrimaryClipChangedListener(this);
            // Called once directly so the native paste cache holds the current clip before any
            // change event arrives.
            this.onPrimaryClipChanged();
        }
        
        handler = new Handler(Looper.getMainLooper());
        // First poll 50 ms after startup; run() reschedules itself with the same delay.
        handler.postDelayed(this, 50);
    } 
    
    /**
     * Writes pending native copy text to the system clipboard on every poll; a 0 length means
     * nothing to copy, and the clipboard is left untouched.
     */
    public static void saveCopyDataToClipboard() {
        if (clipboardManager != null) {
            int textLen = getDataToCopy(copyData);
            if (textLen != 0) {
                ClipData clip = ClipData.newPlainText(null, new String(copyData, 0, textLen));
                if (clip != null) clipboardManager.setPrimaryClip(clip);
            }
        }
    }
    
    /**
     * Returns 1 only when every entry of REQUIRED_PERMISSION_LIST is granted to this process, else
     * 0, as an int matching the native parameters.
     */
    public int hasAllManifestPermissions() {
        int pid = android.os.Process.myPid();
        int uid = android.os.Process.myUid();
        boolean hasNoMissingPermissions = true;
        for (String str : REQUIRED_PERMISSION_LIST) {
            if (checkPermission(str, pid, uid) != PackageManager.PERMISSION_GRANTED) {
                hasNoMissingPermissions = false;
            }
        }
        return hasNoMissingPermissions ? 1 : 0;
    }
    
    /**
     * Returns 1 when a persisted tree grant's path ends with the folder path relative to external
     * storage: with root /storage/emulated/0 and folder /storage/emulated/0/Documents/ plus the
     * subfolder name, the suffix sought is :Documents/ plus that name.
     */
    public int hasPersistentAppFolderPermission() {
        // Check access to the persistent folder
        String persistentAppFolderPath = getPersistentAppFolderPath();
        File f = new File(persistentAppFolderPath);
        // Creates the folder first so it can be picked for a grant; mkdir makes only the last
        // level and its result is not checked.
        if (!f.exists()) f.mkdir();
        boolean persistentAppFolderPermission = false;
        // Assumes the folder path starts with the external storage root; the substring skips that
        // root and the slash after it.
        String expectedPathEnding = ":" + persistentAppFolderPath.substring(Environment.getExternalStorageDirectory().getAbsolutePath().length()+1);
        for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
            String uriPath = permission.getUri().getPath();
            if (uriPath != null && uriPath.endsWith(expectedPathEnding)) {
                persistentAppFolderPermission = true;
                break;
            }
        }
        return persistentAppFolderPermission ? 1 : 0;
    }

    /**
     * Documents directory plus the subfolder name from API 30 on, storage root plus the subfolder
     * name below it.
     */
    public static String getPersistentAppFolderPath() {
        if (Build.VERSION.SDK_INT >= SDK_VERSION_THAT_FORBIDS_ACCESS_TO_EXTERNAL_STORAGE_ROOT) return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + "/" + documentsSubfolderName;
        return Environment.getExternalStorageDirectory().toString() + "/" + documentsSubfolderName;
    }
    
    /**
     * Prefers an existing tree grant. Otherwise it creates the folder if missing and returns a
     * newly found grant. Below API 30 it falls back to a DocumentFile over the plain path, and
     * from API 30 on it returns null.
     */
    public DocumentFile getPersistentAppFolder() { // may return null
        // See if the persistent directory is already listed
        String persistentAppFolderPath = getPersistentAppFolderPath();
        String expectedPathEnding = ":" + persistentAppFolderPath.substring(Environment.getExternalStorageDirectory().getAbsolutePath().length()+1);
        // Only the first grant with a matching suffix is examined: its tree is returned if it
        // exists, otherwise the loop stops and creation is tried.
        for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
            Uri uri = permission.getUri();
            String uriPath = uri.getPath();
            if (uriPath == null || !uriPath.endsWith(expectedPathEnding)) {
                continue;
            }
            DocumentFile persistentAppFolder = DocumentFile.fromTreeUri(this, uri);
            if (persistentAppFolder.exists()) {
                return persistentAppFolder;
            }
            break;
        }
        // Try to create the persistent folder if missing
        synchronized(this) {
            File persistentAppFolderPlainFile = new File(persistentAppFolderPath);
            if (!persistentAppFolderPlainFile.exists()) {
                persistentAppFolderPlainFile.mkdir();
                
                // After creating the folder, grants are scanned again and the first match is
                // returned without an exists() check.
                for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
                    Uri uri = permission.getUri();
                    String uriPath = uri.getPath();
                    if (uriPath != null && uriPath.endsWith(expectedPathEnding)) {
                        return DocumentFile.fromTreeUri(this, uri);
                    }
                }
                if (Build.VERSION.SDK_INT < SDK_VERSION_THAT_FORBIDS_ACCESS_TO_EXTERNAL_STORAGE_ROOT) {
                    return DocumentFile.fromFile(persistentAppFolderPlainFile);
                }
                return null;
            }
            // Exists, so the plain file can be used (as DocumentFile) where the storage root is still accessible
            if (Build.VERSION.SDK_INT >= SDK_VERSION_THAT_FORBIDS_ACCESS_TO_EXTERNAL_STORAGE_ROOT) {
                return null;
            }
            return DocumentFile.fromFile(persistentAppFolderPlainFile);
        }
    }
    
    // NDK
    private static native long getAllMemorySize();
    private static native long onCreateNative(AssetManager asset_manager, int bezelSide, int bezelBottom, int bezelTabletBottom, int bezelTop, int sdkVersion, String osRelease, String osIncremental, String MANUFACTURER, String DEVICE, String persistentAppFolderPath, int hasAllManifestPermissions, int hasPersistentAppFolderPermission);
    public static native String getNextUrlToVisit(); // null if nothing to visit
    public static native String getNextAppInstalledCheck(); // null if nothing to check
    public static native void nextAppInstalledCheckDone(int success);
    private static native String getDocumentsSubfolderName();
    /**
     * Index of the next file native code wants picked, or negative when none; run() asks only
     * while no picker is open.
     */
    public static native int getIndexOfNextFileToPick(long nativePointer);
    // CLIPBOARD COPY
    private static native int getDataToCopy(char[] buffer); // returns 0 if there is nothing to copy
    // CLIPBOARD PASTE
    private static native void clearPasteDataCache();
    /**
     * Called once per UTF-16 unit after clearPasteDataCache, rebuilding the native paste text.
     */
    private static native void appendUtf16CharToPasteDataCache(char c);

    @Override
    public void onPrimaryClipChanged() {
        // Cleared first, so an empty or text-less clip leaves the native paste data empty.
        clearPasteDataCache();
        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip == null) return;
        int N = clip.getItemCount();
        // Only the first item with non-null text is copied; the inner loop reuses i and N, and the
        // break then ends the scan.
        for (int i=0; i<N; ++i) {
            ClipData.Item item = clip.getItemAt(i);
            if (item != null) {
                CharSequence charSequence = item.getText();
                if (charSequence != null) {
                    N = charSequence.length();
                    for (i=0; i<N; ++i) appendUtf16CharToPasteDataCache(charSequence.charAt(i));
                    break;
                }
            }
        }
    }

    @Override
    public void run() {
        // Each poll handles at most one URL request, one app check and one picker request; any
        // exception from the URL branch is dropped so polling goes on.
        try {
            String urlToVisit = getNextUrlToVisit();
            if (urlToVisit != null) {
                // Keywords name settings screens or actions; any other string reaches the last
                // branch and is opened as a URI.
                if (urlToVisit.equals("WifiDisplaySettings")) {
                    boolean success = false;
                    // Tries two vendor-specific actions and then the generic wifi display settings
                    // action, stopping at the first that starts; a toast reports when none does.
                    if (!success) {
                        try {
                            activity.startActivity(new Intent("com.htc.wifidisplay.CONFIGURE_MODE_NORMAL"));
                            success = true;
                        } catch (Exception error) {
                        }
                    }
                    if (!success) {
                        try {
                            activity.startActivity(new Intent("com.samsung.wfd.LAUNCH_WFD_PICKER_DLG"));
                            success = true;
                        } catch (Exception error) {
                        }
                    }
                    if (!success) {
                        try { // Generic
                            activity.startActivity(new Intent("android.settings.WIFI_DISPLAY_SETTINGS"));
                            success = true;
                        } catch (Exception error) {
                        }
                    }
                    if (!success) Toast.makeText(this, "Your device doesn't support wifi display", Toast.LENGTH_SHORT).show();
                } else if (urlToVisit.equals("EthernetSettings")) {
                    boolean success = false;
                    // Starts the platform settings activity class for ethernet directly, with a
                    // toast if it cannot be started; the tethering branch below works the same
                    // way.
                    if (!success) {
                        try {
                            Intent intent = new Intent();
                            intent.setClassName("com.android.settings", "com.android.settings.Settings$EthernetSettingsActivity");
                            activity.startActivity(intent);
                            success = true;
                        } catch (Exception error) {
                        }
                    }
                    if (!success) Toast.makeText(this, "Your device doesn't support ethernet", Toast.LENGTH_SHORT).show();
                } else if (urlToVisit.equals("TetherSettings")) {
                    boolean success = false;
                    if (!success) {
                        try {
                            Intent intent = new Intent();
                            intent.setClassName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity");
                            activity.startActivity(intent);
                            success = true;
                        } catch (Exception error) {
                        }
                    }
                    if (!success) Toast.makeText(this, "Your device doesn't support hotspot and tethering", Toast.LENGTH_SHORT).show();
                } else if (urlToVisit.equals("BluetoothSettings")) {
                    boolean success = false;
                    if (!success) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                            activity.startActivity(intent);
                            success = true;
                        } catch (Exception error) {
                        }
                    }
                    if (!success) Toast.makeText(this, "Your device doesn't support bluetooth", Toast.LENGTH_SHORT).show();
                } else if (urlToVisit.equals("AllApplicationsSettings")) {
                    boolean success = false;
                    if (!success) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
                            activity.startActivity(intent);
                            success = true;
                        } catch (Exception error) {
                        }
                    }
                    if (!success) Toast.makeText(this, "Your device doesn't support all applications", Toast.LENGTH_SHORT).show();
                } else if (urlToVisit.equals("RequestMissingPermissions")) {
                    // Check missing permissions
                    ArrayList<String> missingPermissionList = new ArrayList<String>(); // this will stay empty if there are no requests
                    int pid = android.os.Process.myPid();
                    int uid = android.os.Process.myUid();
                    for (String str : REQUIRED_PERMISSION_LIST) {
                        if (checkPermission(str, pid, uid) != PackageManager.PERMISSION_GRANTED) {
                            missingPermissionList.add(str);
                        }
                    }
                    // Ask with the system dialog if anything is missing
                    if (!missingPermissionList.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Runtime requests exist only from API 23; the answer reaches
                        // MainActivity.onRequestPermissionsResult, which re-sends both permission
                        // flags.
                        if (activity != null) activity.requestPermissions(missingPermissionList.toArray(new String[missingPermissionList.size()]), REQUEST_PERMISSIONS_CODE);
                    }
                } else if (urlToVisit.equals("PickAppFolderForPermission")) {
                    // Let the user pick the persistent app folder to grant permission for it
                    String persistentAppFolderPath = getPersistentAppFolderPath();
                    File persistentAppFolderPlainFile = new File(persistentAppFolderPath);
                    // The picker opens only for an existing folder and starts there; the chosen
                    // tree comes back to MainActivity.onActivityResult with
                    // REQUEST_CODE_FOLDER_PERMISSION.
                    if (persistentAppFolderPlainFile.exists()) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(persistentAppFolderPlainFile));
                        if (activity != null) activity.startActivityForResult(intent, REQUEST_CODE_FOLDER_PERMISSION);
                    }
                } else {
                    // Any other text, such as a web address, is opened with ACTION_VIEW by
                    // whichever app handles it.
                    Uri uri = Uri.parse(urlToVisit);
                    Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(launchIntent);
                }
            }
        } catch (Exception error) {
        }
        String appInstalledCheck = getNextAppInstalledCheck();
        if (appInstalledCheck != null) {
            try {
                PackageManager pm = getPackageManager();
                // getApplicationInfo throws when the package is not installed, so the catch
                // reports 0, and a normal return reports 1.
                pm.getApplicationInfo(appInstalledCheck, 0);
                nextAppInstalledCheckDone(1);
            } catch (Exception error) {
                nextAppInstalledCheckDone(0);
            }
        }
        
        // One picker at a time: a request is taken from native code only while no index is pending
        // and an activity exists, and MainActivity.onActivityResult resets the index to -1.
        if (indexOfFileCurrentlyBeingPicked < 0 && activity != null) {
            try {
                int indexOfNextFileToPick = getIndexOfNextFileToPick(nativeMemoryPointer);
                if (indexOfNextFileToPick >= 0) {
                    indexOfFileCurrentlyBeingPicked = indexOfNextFileToPick;
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("*/*");
                    activity.startActivityForResult(intent, REQUEST_CODE_SYSTEM_PICKFILE);
                }
            } catch (Exception error) {
                // No picker opened, so no result will come: the pick fails and the next one may open.
                if (indexOfFileCurrentlyBeingPicked >= 0) FileIoThread.filePickerFailedToGetResult(indexOfFileCurrentlyBeingPicked);
                indexOfFileCurrentlyBeingPicked = -1;
            }
        }
        
        // Pending copy data from native code is pushed to the clipboard on every poll.
        saveCopyDataToClipboard();
        
        // Poll again
        handler.postDelayed(this, 50);
    }
    
    /**
     * -1 while no system file picker is open, otherwise the native index of the file the open
     * picker is for.
     */
    static int indexOfFileCurrentlyBeingPicked = -1;
    
    /**
     * Checked both for the 0 or 1 flag sent to native code and for the list asked for in
     * RequestMissingPermissions.
     */
    public static ArrayList<String> REQUIRED_PERMISSION_LIST = new ArrayList<String>();
    static {
        REQUIRED_PERMISSION_LIST.add("android.permission.INTERNET");
        REQUIRED_PERMISSION_LIST.add("android.permission.WRITE_EXTERNAL_STORAGE");
        REQUIRED_PERMISSION_LIST.add("android.permission.READ_EXTERNAL_STORAGE");
    }

}
