/*
 * Checks the game screen by reading back the engine's calls as lines from the file named by
 * CRASHCORE_TRACE. engine() returns and deletes what has gathered, so each assertion sees only
 * calls made since the last one. Every test reaches the screen as a user would: play() writes a
 * cart, rescans, opens the detail screen and builds the game screen from the intent its Play
 * button sends. Surface callbacks are fired by hand through Robolectric's fake holder. frames()
 * advances the main looper so that posted work runs. The tests cover orientation, lifecycle order,
 * touch and gamepad input, rumble, engine exit and the exit dialog.
 */
package com.torbelor.crashplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.input.InputManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The game screen on the engine stand-in, whose calls are read back from its trace file. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * System.getenv returns null when the variable is unset, and new File(null) throws, so the
     * class cannot be set up without CRASHCORE_TRACE.
     */
    private static final File TRACE = new File(System.getenv("CRASHCORE_TRACE"));

    private ActivityController<GameActivity> controller;
    private GameActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetGameManager();
        // Deleting the trace makes each test start with no engine lines.
        TRACE.delete();
    }

    /** Plays a game as the detail screen's Play button starts it. */
    private GameActivity play(String orientation, byte[] cart) throws Exception {
        // Always written as g.crashcart with id "g", so a second play() in one test replaces the
        // earlier cart.
        TestSupport.writeFile(new File(TestSupport.context().getFilesDir(), "Games"), "g.crashcart", cart);
        // The rescan lets the detail screen find the new cart by its game_id.
        GameManager.getInstance(TestSupport.context()).scanGames();
        Intent open = new Intent(TestSupport.context(), GameDetailActivity.class).putExtra("game_id", "g");
        GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, open).setup().get();
        detail.findViewById(R.id.play_button).performClick();
        // The Play click only records the intent under Robolectric; building the game screen from
        // that intent gives it exactly the extras the detail screen sends.
        controller = Robolectric.buildActivity(GameActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        activity = controller.get();
        return activity;
    }

    private GameActivity play() throws Exception {
        // This cart has no orientation field; orientationFromTheExtra expects sensor landscape for
        // it.
        return play("landscape", TestSupport.cart("{\"gameId\":\"g\",\"gameName\":\"G\"}"));
    }

    private SurfaceView surfaceView() {
        // The SurfaceView is found as the first child of the first child of the content view, so a
        // change to the screen's view tree breaks this lookup.
        return (SurfaceView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** The OS's surface callbacks, then a few frames. */
    private void surfaceChanged(int width, int height) {
        SurfaceHolder holder = surfaceView().getHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            // Each callback gets created and then changed, as for a new surface, before any frames
            // run.
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
        frames();
    }

    private void surfaceDestroyed() {
        SurfaceHolder holder = surfaceView().getHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            // Only destruction is sent and no frames run, so the test sees what losing the surface
            // does by itself.
            callback.surfaceDestroyed(holder);
        }
    }

    private static void frames() {
        // idleFor moves the looper clock 50 ms ahead and runs every task due by then, including
        // delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The engine calls since the last look. */
    private static List<String> engine() throws Exception {
        // A missing file means no calls since the last read and gives an empty list.
        List<String> lines = TRACE.exists() ? Files.readAllLines(TRACE.toPath()) : new ArrayList<>();
        TRACE.delete();
        return lines;
    }

    @Test
    public void orientationFromTheExtra() throws Exception {
        // Orientation comes from the cart: portrait maps to SCREEN_ORIENTATION_PORTRAIT, "all" to
        // SENSOR, and no field to SENSOR_LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play("portrait", TestSupport.cart("{\"gameId\":\"g\",\"orientation\":\"portrait\"}")).getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, play("all", TestSupport.cart("{\"gameId\":\"g\",\"orientation\":\"all\"}")).getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, play().getRequestedOrientation());
    }

    @Test
    public void surfaceDrivesTheEngineLifecycle() throws Exception {
        play();
        // Before a surface exists, pause and resume must not reach the engine, since nativeInit
        // has not run yet.
        controller.pause().resume();
        assertEquals(List.of(), engine());

        surfaceChanged(1920, 1080);
        File games = new File(TestSupport.context().getFilesDir(), "Games");
        // Init gets the size, the cart path and a per-game Saves folder and returns 0; only then
        // does the render thread start.
        assertEquals(List.of("nativeInit 1920x1080 game=" + new File(games, "g.crashcart").getAbsolutePath()
                + " saves=" + new File(TestSupport.context().getFilesDir(), "Saves/g").getAbsolutePath() + " -> 0",
                "nativeStartRenderThread"), engine());

        surfaceChanged(1080, 1920);
        // A later size change stops rendering, passes the new size and starts rendering again,
        // without a second init.
        assertEquals(List.of("nativeStopRenderThread", "nativeSurfaceChanged 1080x1920", "nativeStartRenderThread"), engine());
        surfaceDestroyed();
        assertEquals(List.of("nativeStopRenderThread"), engine());

        controller.pause().resume();
        // Once init has run, pause and resume reach the engine even while the surface is gone.
        assertEquals(List.of("nativePause", "nativeResume"), engine());
        controller.pause().stop().destroy();
        // Stop sends nothing; destroy ends the engine after the pause.
        assertEquals(List.of("nativePause", "nativeDestroy"), engine());
    }

    @Test
    public void failedInitClosesTheScreen() throws Exception {
        play();
        // The cart turned unreadable after the detail screen listed it.
        TestSupport.writeFile(new File(TestSupport.context().getFilesDir(), "Games"), "g.crashcart", "garbage".getBytes());
        surfaceChanged(800, 600);
        // Init returns 1 for the unreadable cart, the screen closes itself, and its destroy then
        // sends nothing, since the engine never started.
        assertTrue(engine().get(0).endsWith("-> 1"));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of(), engine());
    }

    private static MotionEvent touch(int action, float[][] pointers) {
        // Each pointer row is {id, x, y}; its place in the array is the pointer index.
        int n = pointers.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = (int) pointers[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1];
            coords[i].y = pointers[i][2];
        }
        long now = SystemClock.uptimeMillis();
        // The touchscreen source makes the event read as touch input.
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void touchesReachTheEngine() throws Exception {
        play();
        SurfaceView view = surfaceView();
        float[] a = {0, 10, 20};
        float[] b = {1, 30, 40};
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][]{a}));
        // Pointer index 1 is packed into the action above ACTION_POINTER_INDEX_SHIFT, so only
        // pointer b, with id 1, is reported as beginning.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{a, b}));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[][]{a, b}));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{a, b}));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, new float[][]{a}));
        // Move reports every pointer; pointer-up ends only the pointer at the packed index; the
        // one-pointer cancel then ends id 0, so each touch that began ends once.
        assertEquals(List.of("nativeTouchBegan x=10.0 y=20.0 id=0", "nativeTouchBegan x=30.0 y=40.0 id=1",
                "nativeTouchMoved x=10.0 y=20.0 id=0", "nativeTouchMoved x=30.0 y=40.0 id=1",
                "nativeTouchEnded x=30.0 y=40.0 id=1", "nativeTouchEnded x=10.0 y=20.0 id=0"), engine());

        // The system cancels a gesture with two fingers down: both end.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][]{a}));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{a, b}));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, new float[][]{a, b}));
        // A cancel with both fingers down ends both touches, in pointer order.
        assertEquals(List.of("nativeTouchBegan x=10.0 y=20.0 id=0", "nativeTouchBegan x=30.0 y=40.0 id=1",
                "nativeTouchEnded x=10.0 y=20.0 id=0", "nativeTouchEnded x=30.0 y=40.0 id=1"), engine());
    }

    private static InputDevice pad(int id, int controllerNumber) {
        // Gamepad and joystick sources plus a controller number make the device count as a pad.
        return new InputDevice.Builder().setId(id).setName("Pad " + id).setControllerNumber(controllerNumber)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
    }

    private static KeyEvent key(int action, int code, int repeat, int deviceId) {
        // The fifth argument is the repeat count, which the test uses to send a held-button
        // repeat.
        return new KeyEvent(0, 0, action, code, repeat, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    private static MotionEvent stick(int deviceId, float x, float hatX, float hatY) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, hatY);
        // The brake axis is always 0.5, so it shows up as a changed axis only the first time
        // frames run.
        coords.setAxisValue(MotionEvent.AXIS_BRAKE, 0.5f);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{props},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void gamepadsReachTheEngine() throws Exception {
        InputManager input = (InputManager) TestSupport.context().getSystemService(Context.INPUT_SERVICE);
        shadowOf(input).addInputDevice(pad(7, 1));
        play();
        // A pad plugged in before the screen opens is announced at once, in slot 0.
        assertEquals(List.of("nativeGamepadConnected slot=0 name=Pad 7"), engine());

        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 7));
        // The repeat event, with count 1, is dropped, so a held button gives one down and one up.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1, 7));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 7));
        assertEquals(List.of("nativeGamepadButton slot=0 button=A down=true",
                "nativeGamepadButton slot=0 button=A down=false"), engine());

        // Hat axes become d-pad buttons: X of -1 presses LEFT; then X 1 and Y 1 release LEFT and
        // press RIGHT and DOWN; the third event leaves the hat as it was and adds nothing.
        activity.dispatchGenericMotionEvent(stick(7, 0.01f, -1f, 0f));
        activity.dispatchGenericMotionEvent(stick(7, 0.30f, 1f, 1f));
        activity.dispatchGenericMotionEvent(stick(7, 0.40f, 1f, 1f));
        assertEquals(List.of("nativeGamepadButton slot=0 button=LEFT down=true",
                "nativeGamepadButton slot=0 button=LEFT down=false", "nativeGamepadButton slot=0 button=RIGHT down=true",
                "nativeGamepadButton slot=0 button=DOWN down=true"), engine());
        // Axes are sent on frames, not per event, with the latest value: stick X read 0.01, 0.30,
        // then 0.40, and only 0.400 goes out, next to the brake as axis 6, both to three decimals.
        frames();
        assertEquals(List.of("nativeGamepadAxis slot=0 axis=0 value=0.400", "nativeGamepadAxis slot=0 axis=6 value=0.500"), engine());
        activity.dispatchGenericMotionEvent(stick(7, 0.41f, 1f, 1f));
        frames();
        // Moving X from 0.40 to 0.41 sends nothing, so a change this small does not reach the
        // engine.
        assertEquals(List.of(), engine());

        // Hot-plug while playing: the OS tells the registered listener.
        Field field = GameActivity.class.getDeclaredField("gamepadDeviceListener");
        field.setAccessible(true);
        // The private listener is taken by reflection and called by hand, as the OS would call it.
        InputManager.InputDeviceListener listener = (InputManager.InputDeviceListener) field.get(activity);
        shadowOf(input).addInputDevice(pad(9, 2));
        listener.onInputDeviceAdded(9);
        shadowOf(input).removeInputDevice(9);
        listener.onInputDeviceRemoved(9);
        listener.onInputDeviceRemoved(42);
        // Pad 9 takes the next free slot, 1; removing the unknown id 42 sends nothing.
        assertEquals(List.of("nativeGamepadConnected slot=1 name=Pad 9", "nativeGamepadDisconnected slot=1"), engine());

        // Unplugged while the game is in the background: seen on return.
        controller.pause();
        shadowOf(input).removeInputDevice(7);
        controller.resume();
        // Devices are checked again on resume, so the pad removed during the pause is reported as
        // gone from slot 0.
        assertEquals(List.of("nativeGamepadDisconnected slot=0"), engine());
    }

    @Test
    public void rumbleVibratesWithClampedAmplitudeAndZeroStops() throws Exception {
        play();
        Vibrator phone = ((VibratorManager) TestSupport.context().getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        GameActivity.rumbleGamepad(0, 0.2f, 1.4f, 300, true);
        // The phone's default vibrator takes this rumble for 300 ms.
        assertTrue(shadowOf(phone).isVibrating());
        assertEquals(300, shadowOf(phone).getMilliseconds());
        // The shadow keeps its vibration segments in a private static field, read here by
        // reflection.
        Field segments = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
        segments.setAccessible(true);
        Object step = ((List<?>) segments.get(null)).get(0);
        // The over-range 1.4 must come out as an amplitude of 1.
        assertEquals(1f, (float) step.getClass().getMethod("getAmplitude").invoke(step), 0.001f);
        GameActivity.rumbleGamepad(0, 0f, 0f, 300, true);
        // All-zero amplitudes cancel the vibration instead of starting a silent one.
        assertTrue(shadowOf(phone).isCancelled());
    }

    @Test
    public void engineExitClosesOrShowsProgramError() throws Exception {
        MediaPlayer video = new MediaPlayer();
        // The lock is taken as stopAll takes it; the added player lets the test see the exit
        // release open players.
        synchronized (VideoPlayer.OPEN_PLAYERS) {
            VideoPlayer.OPEN_PLAYERS.add(video);
        }
        play();
        GameActivity.onGameExited(1, "Syntax error in line 10");
        // A non-zero exit stops and clears every open video player.
        assertTrue(VideoPlayer.OPEN_PLAYERS.isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Program Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Syntax error in line 10", shadowOf(dialog).getMessage().toString());
        // With a message, the screen stays open behind the Program Error dialog until OK is
        // pressed.
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        play();
        // Exit code 0 with no message closes the screen at once, with no dialog.
        GameActivity.onGameExited(0, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitButtonAndBackAskFirst() throws Exception {
        play();
        surfaceChanged(800, 600);
        // Drops the init lines so that only calls made on exit are checked.
        engine();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit Game?", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());
        // The negative button keeps the game running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        ((ViewGroup) surfaceView().getParent()).getChildAt(1).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The render thread stops before the surface and the engine go.
        assertEquals(List.of("nativeStopRenderThread"), engine());
        controller.pause();
        // Losing the surface after finishing adds no second stop; pause and destroy then end the
        // engine.
        surfaceDestroyed();
        controller.stop().destroy();
        assertEquals(List.of("nativePause", "nativeDestroy"), engine());
    }
}
