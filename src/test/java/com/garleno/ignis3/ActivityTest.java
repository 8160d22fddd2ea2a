package com.garleno.ignis3;

import static com.garleno.ignis3.TestSupport.logLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.garleno.ignis3.stubs.Device;
import com.garleno.ignis3.stubs.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Start, window, touch, keys and gamepad, through the app as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    private static MotionEvent event(int action, int source, float[][] pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) pointers[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            for (int axis = 1; axis < pointers[i].length; axis += 2) coords[i].setAxisValue((int) pointers[i][axis], pointers[i][axis + 1]);
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointers.length, properties, coords, 0, 0, 1, 1, 5, 0, source, 0);
    }

    @Test
    public void startCreatesNativeStateAndReportsActivityLevels() throws Exception {
        ActivityController<? extends Activity> controller = Device.start();
        String creation = logLines("onCreateNative").get(0);
        assertTrue(creation, creation.startsWith("onCreateNative assets=1 bezels=0,48,0,24 sdk=35 release=15 "));
        assertTrue(creation, creation.endsWith(" folder=" + MainApplication.getPersistentAppFolderPath() + " permissions=0 folderPermission=0"));
        assertTrue(creation, creation.contains("/Documents/AppFolder "));
        controller.pause().stop().destroy();
        assertEquals(List.of("activityLevel 1", "activityLevel 2", "activityLevel 3", "activityLevel 2", "activityLevel 1", "activityLevel 0"), logLines("activityLevel"));
    }

    @Test
    public void afterAFailedStartTheActivityMakesNoNativeCalls() throws Exception {
        MainApplication.creationError = new Error("mmap failed");
        try {
            ActivityController<? extends Activity> controller = Device.start();
            controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
            controller.get().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, new float[][] { { 0 } }));
            controller.pause().stop().destroy();
            assertEquals("only the application's creation reached native", 1, NativeEngine.log().lines().count());
        } finally {
            MainApplication.creationError = null;
        }
    }

    @Test
    public void surfaceCallbacksAndContentRectReachNative() throws Exception {
        Activity activity = Device.start().get();
        assertEquals(List.of("contentRect x=0 y=56 width=320 height=414"), logLines("contentRect"));
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1, logLines("contentRect").size());

        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        SurfaceHolder.Callback2 callback = ReflectionHelpers.getField(root, "mSurfaceHolderCallback");
        SurfaceHolder holder = ReflectionHelpers.getField(root, "mSurfaceHolder");
        callback.surfaceCreated(holder);
        callback.surfaceChanged(holder, PixelFormat.RGB_565, 640, 480);
        boolean[] drawingFinished = { false };
        callback.surfaceRedrawNeededAsync(holder, () -> drawingFinished[0] = true);
        callback.surfaceDestroyed(holder);
        assertTrue(drawingFinished[0]);
        List<String> surfaceLines = logLines("surface");
        assertEquals(List.of("surfaceCreated surface=1", "surfaceChanged surface=1 format=4 width=640 height=480", "surfaceRedrawNeeded surface=1", "surfaceDestroyed"), surfaceLines.subList(surfaceLines.size() - 4, surfaceLines.size()));
    }

    @Test
    public void touchSendsEveryPointerOnMoveAndTheActingPointerOtherwise() throws Exception {
        Activity activity = Device.start().get();
        float[][] pointers = { { 3, MotionEvent.AXIS_X, 300, MotionEvent.AXIS_Y, 400 }, { 7, MotionEvent.AXIS_X, 100, MotionEvent.AXIS_Y, 200 } };
        MotionEvent move = event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, pointers);
        move.offsetLocation(-40, -56);
        assertTrue(activity.dispatchTouchEvent(move));
        MotionEvent pointerDown = event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), InputDevice.SOURCE_TOUCHSCREEN, pointers);
        pointerDown.offsetLocation(-40, -56);
        activity.dispatchTouchEvent(pointerDown);
        assertEquals(List.of("touch action=2 pointer=3 x=300 y=400", "touch action=2 pointer=7 x=100 y=200", "touch action=5 pointer=7 x=100 y=200"), logLines("touch"));
    }

    @Test
    public void nativeAnswerDecidesWhetherTheSystemHandlesAKey() throws Exception {
        Activity activity = Device.start().get();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(List.of("key 29 down=1", "key 29 down=0", "key 4 down=1"), logLines("key"));
    }

    @Test
    public void gamepadMovesSendAllAxesAndOtherSourcesAreDropped() throws Exception {
        Activity activity = Device.start().get();
        float[][] axes = { { 0, MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -0.5f, MotionEvent.AXIS_Z, 1, MotionEvent.AXIS_RX, 2, MotionEvent.AXIS_RY, 3, MotionEvent.AXIS_RZ, 4,
            MotionEvent.AXIS_LTRIGGER, 0.25f, MotionEvent.AXIS_RTRIGGER, 0.75f, MotionEvent.AXIS_HAT_X, -1, MotionEvent.AXIS_HAT_Y, 1, MotionEvent.AXIS_WHEEL, 6 } };
        MotionEvent gamepadMove = event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, axes);
        shadowOf(gamepadMove).setDevice(InputDeviceBuilder.newBuilder().setId(5).setName("Pad").setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        assertTrue(activity.dispatchGenericMotionEvent(gamepadMove));
        MotionEvent touchscreenMove = event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, axes);
        shadowOf(touchscreenMove).setDevice(InputDeviceBuilder.newBuilder().setId(6).setName("Screen").setSources(InputDevice.SOURCE_TOUCHSCREEN).build());
        assertTrue(activity.dispatchGenericMotionEvent(touchscreenMove));
        assertEquals(List.of("gamepad device=Pad axes=0.5,-0.5,1,2,3,4,0.25,0.75,-1,1,6"), logLines("gamepad"));
    }
}
