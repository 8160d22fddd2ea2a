/*
 * Hosts the native renderer in a bare Android window. The activity takes the window's surface and
 * forwards surface events, activity lifecycle levels, content-area changes, touches, gamepad axes
 * and keys to native functions, each with MainApplication.nativeMemoryPointer as the handle. That
 * pointer and the failure flags live in MainApplication, whose onCreate runs first. The lifecycle
 * and input overrides each check creationFailed(), and the surface and layout listeners are only
 * registered when creation succeeded. onCreate also publishes the activity in
 * MainApplication.activity, so the application's polling loop can start intents and pickers from
 * it.
 */
package com.garleno.ignis3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.documentfile.provider.DocumentFile;

/**
 * Callback2 adds redraw requests to the surface callbacks; the global-layout listener is how
 * content-area changes, such as a soft keyboard resizing the window, reach native code.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback2, ViewTreeObserver.OnGlobalLayoutListener {
    
    /**
     * Plain View filling the window; it is only used to take focus and to report its position and
     * size on layout.
     */
    private View contentView;
    /**
     * Reused for every getLocationInWindow call, so a layout pass allocates nothing; index 0 holds
     * x and index 1 holds y.
     */
    final int[] globalLayoutContentViewLocation = new int[2];
    /**
     * Content rectangle last sent to native code; all four start at 0, so the first layout with
     * any non-zero position or size is reported.
     */
    int lastContentX, lastContentY, lastContentWidth, lastContentHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If MainApplication failed to load the library or to create the native state, setup stops
        // here, and the lifecycle and input callbacks below check the same, so that no native
        // method is called with a zero pointer.
        if (MainApplication.creationFailed()) return;
        Window window = getWindow();
        // On Android 10 and later, lets the content extend into a display cutout on the short
        // edges instead of being kept clear of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // The activity takes over the window's surface, so no view draws into it and the
        // SurfaceHolder.Callback2 methods below hand that surface to native rendering.
        window.takeSurface(this);
        // Asks for a 16-bit RGB 565 pixel format for the taken surface.
        window.setFormat(PixelFormat.RGB_565);
        // With ADJUST_RESIZE a shown soft keyboard shrinks the content view, which onGlobalLayout
        // then reports as a new content rectangle.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        contentView = new View(this);
        setContentView(contentView);
        // Makes the plain view focusable, also in touch mode, and focuses it, so the window has a
        // focused view when key events are dispatched.
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Level 1 marks the activity as created; the level encoding is in the comment on
        // notifyActivityLevel.
        notifyActivityLevel(MainApplication.nativeMemoryPointer, 1);
        // Published only after all setup above, for the application's polling loop to start
        // intents and pickers from.
        MainApplication.activity = this;
    }
    
    @Override
    public void onGlobalLayout() {
        // This method is called whenever a UI layout change happen, which includes UI visibility change, caused by a soft keyboard.
        contentView.getLocationInWindow(globalLayoutContentViewLocation);
        int contentWidth = contentView.getWidth();
        int contentHeight = contentView.getHeight();
        // Sends only real changes: a keyboard shrinking the height from 2000 to 1200 at the same
        // position sends one update with height 1200, and later layout passes with the same
        // rectangle send nothing.
        if (globalLayoutContentViewLocation[0] != lastContentX || globalLayoutContentViewLocation[1] != lastContentY || contentWidth != lastContentWidth || contentHeight != lastContentHeight) {
            lastContentX = globalLayoutContentViewLocation[0];
            lastContentY = globalLayoutContentViewLocation[1];
            lastContentWidth = contentWidth;
            lastContentHeight = contentHeight;
            onContentRectChangedNative(MainApplication.nativeMemoryPointer, lastContentX, lastContentY, lastContentWidth, lastContentHeight);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (MainApplication.creationFailed()) return;
        // Only the level is reported; nativeMemoryPointer is not released here and stays in
        // MainApplication.
        notifyActivityLevel(MainApplication.nativeMemoryPointer, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (MainApplication.creationFailed()) return;
        // onStart and onPause both report level 2, so native code sees 1, 2, 3 on the way to the
        // foreground and 3, 2, 1 on the way out.
        notifyActivityLevel(MainApplication.nativeMemoryPointer, 2);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MainApplication.creationFailed()) return;
        notifyActivityLevel(MainApplication.nativeMemoryPointer, 3);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (MainApplication.creationFailed()) return;
        notifyActivityLevel(MainApplication.nativeMemoryPointer, 2);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (MainApplication.creationFailed()) return;
        // onStop falls back to level 1, the same level reported at the end of onCreate.
        notifyActivityLevel(MainApplication.nativeMemoryPointer, 1);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Without native state the event takes the default dispatch; otherwise every generic
        // motion event is consumed, gamepad or not.
        if (MainApplication.creationFailed()) return super.dispatchGenericMotionEvent(event);
        InputDevice device = event.getDevice();
        if (device != null) {
            // Masking removes the pointer-index bits so the action can be compared with
            // ACTION_MOVE.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            int source = device.getSources();
            // A device counts when its source bits fully contain the gamepad or the joystick
            // source; events from other sources are consumed without being forwarded.
            final boolean isGamepadMove = ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) &&
                action == MotionEvent.ACTION_MOVE;
            if (isGamepadMove) {
                // Each move sends the absolute value of all eleven axes, keyed by device name, so
                // the latest call holds the whole pad state; an axis the device lacks reads as 0.
                String deviceName = device.getName();
                float x = event.getAxisValue(MotionEvent.AXIS_X);
                float y = event.getAxisValue(MotionEvent.AXIS_Y);
                float z = event.getAxisValue(MotionEvent.AXIS_Z);
                float rx = event.getAxisValue(MotionEvent.AXIS_RX);
                float ry = event.getAxisValue(MotionEvent.AXIS_RY);
                float rz = event.getAxisValue(MotionEvent.AXIS_RZ);
                float ltrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
                float rtrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
                float hat_x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
                float hat_y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
                float wheel = event.getAxisValue(MotionEvent.AXIS_WHEEL);
                setGamepadAxesNative(MainApplication.nativeMemoryPointer, deviceName, x, y, z, rx, ry, rz, ltrigger, rtrigger, hat_x, hat_y, wheel);
            }
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (MainApplication.creationFailed()) return super.dispatchTouchEvent(event);
        int numPointers = event.getPointerCount();
        int info = event.getAction();
        int action = info & MotionEvent.ACTION_MASK;
        // Before Android 10 there is no per-pointer raw coordinate, so the screen offset of the
        // first pointer is added to every pointer: raw 300 and local 280 give 20, and pointer 1 at
        // local 100 is sent as 120.
        float rawMinusOffsetX = event.getRawX() - event.getX();
        float rawMinusOffsetY = event.getRawY() - event.getY();
        if (action == MotionEvent.ACTION_MOVE) { // consider all pointers for move
            // A move event carries every active pointer, so each one is forwarded with its own id.
            for (int i = 0; i < numPointers; ++i) {
                float x = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? event.getRawX(i) : event.getX(i)+rawMinusOffsetX;
                float y = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? event.getRawY(i) : event.getY(i)+rawMinusOffsetY;
                onTouchEventNative(MainApplication.nativeMemoryPointer, action, event.getPointerId(i), x, y);
            }
        } else {
            // For other actions the changed pointer's index sits in the bits above the action:
            // info 0x0105, a second finger going down, gives action 5 and index 1, while plain
            // DOWN, UP and CANCEL give index 0.
            int pointer_index = info >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            float x = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? event.getRawX(pointer_index) : event.getX(pointer_index)+rawMinusOffsetX;
            float y = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? event.getRawY(pointer_index) : event.getY(pointer_index)+rawMinusOffsetY;
            // Native code gets the pointer id, which stays fixed for a finger, rather than the
            // index, which shifts as other fingers lift.
            onTouchEventNative(MainApplication.nativeMemoryPointer, action, event.getPointerId(pointer_index), x, y);
        }
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (MainApplication.creationFailed()) return super.onKeyDown(keyCode, event);
        // A non-zero native result means the key was consumed; zero returns false so the system
        // applies its default handling of that key.
        return onKeyEventNative(MainApplication.nativeMemoryPointer, keyCode, true)!=0;
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (MainApplication.creationFailed()) return super.onKeyUp(keyCode, event);
        return onKeyEventNative(MainApplication.nativeMemoryPointer, keyCode, false)!=0;
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Surface callbacks only come after takeSurface, which onCreate skips on failed creation,
        // so the handle here is the one created at startup.
        surfaceCreatedNative(MainApplication.nativeMemoryPointer, holder.getSurface());
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceChangedNative(MainApplication.nativeMemoryPointer, holder.getSurface(), format, width, height);
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceDestroyedNative(MainApplication.nativeMemoryPointer);
    }
    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        surfaceRedrawNeededNative(MainApplication.nativeMemoryPointer, holder.getSurface());
    }
    @Override
    public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable drawingFinished) {
        // Answers the asynchronous redraw request synchronously: the native redraw runs, then the
        // completion callback runs right after it.
        surfaceRedrawNeeded(holder);
        drawingFinished.run();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores the request code and per-permission results and re-reads both grant states, so
        // native code gets the same 0 or 1 flags as at startup.
        notifyPermissions(MainApplication.nativeMemoryPointer, MainApplication.instance.hasAllManifestPermissions(), MainApplication.instance.hasPersistentAppFolderPermission());
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Folder grant from the PickAppFolderForPermission request: read and write access to the
        // picked tree is made persistent, so getPersistedUriPermissions lists it for
        // hasPersistentAppFolderPermission, and the new state is sent to native code.
        if (requestCode == MainApplication.REQUEST_CODE_FOLDER_PERMISSION && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri treeUri = resultData.getData();
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                notifyPermissions(MainApplication.nativeMemoryPointer, MainApplication.instance.hasAllManifestPermissions(), MainApplication.instance.hasPersistentAppFolderPermission());
            }
        } else if (requestCode == MainApplication.REQUEST_CODE_SYSTEM_PICKFILE) {
            // Result of the file picker opened by MainApplication.run; the picked file or the
            // failure goes to FileIoThread with the index of the file native code asked for.
            if (resultCode == Activity.RESULT_OK) {
                Uri fileUri = resultData.getData();
                if (fileUri != null) {
                    DocumentFile file = DocumentFile.fromSingleUri(this, fileUri);
                    if (file != null) FileIoThread.setNextPickedFileToLoad(file, MainApplication.indexOfFileCurrentlyBeingPicked);
                    else FileIoThread.filePickerFailedToGetResult(MainApplication.indexOfFileCurrentlyBeingPicked);
                }
                else FileIoThread.filePickerFailedToGetResult(MainApplication.indexOfFileCurrentlyBeingPicked);
            } else {
                FileIoThread.filePickerCancelled(MainApplication.indexOfFileCurrentlyBeingPicked);
            }
            // Cleared after every outcome so the polling loop may open the picker for the next
            // requested file.
            MainApplication.indexOfFileCurrentlyBeingPicked = -1;
        }
    }
    
    public static native void onTouchEventNative(long nativePointer, int action, int pointerId, float x, float y);
    public static native void setGamepadAxesNative(long nativePointer, String deviceName, float x, float y, float z, float rx, float ry, float rz, float ltrigger, float rtrigger, float hat_x, float hat_y, float wheel);
    public static native int onKeyEventNative(long nativePointer, int keyCode, boolean down);
    public static native void surfaceCreatedNative(long nativePointer, Surface surface);
    public static native void surfaceChangedNative(long nativePointer, Surface surface, int format, int width, int height);
    public static native void surfaceDestroyedNative(long nativePointer);
    public static native void surfaceRedrawNeededNative(long nativePointer, Surface surface);
    private static native void notifyActivityLevel(long nativePointer, int activityLevel); // 0:destroyed 1:created/stopped 2:started/paused 3:resumed
    public static native void onContentRectChangedNative(long nativePointer, int contentX, int contentY, int contentWidth, int contentHeight);
    /**
     * Both flags are 0 or 1, as returned by MainApplication.hasAllManifestPermissions and
     * hasPersistentAppFolderPermission.
     */
    private static native void notifyPermissions(long nativePointer, int hasAllPermissions, int hasPersistentFolderPermission);

}
